package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API's DirectGraphics (a device API no registry serves). The game keeps
 * the object but calls none of its members.
 */
public interface DirectGraphics {
}
