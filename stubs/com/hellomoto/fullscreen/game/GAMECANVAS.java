package com.hellomoto.fullscreen.game;

import javax.microedition.lcdui.game.GameCanvas;

/**
 * Stand-in for the handset maker's full-screen GameCanvas (a device API no registry serves): a
 * MIDP GameCanvas that hands its key events to KEYPRESSED, KEYRELEASED and KEYREPEATED.
 */
public abstract class GAMECANVAS extends GameCanvas {
	protected GAMECANVAS(boolean suppressKeyEvents) {
		super(suppressKeyEvents);
	}

	public abstract void KEYPRESSED(int keyCode);

	public abstract void KEYRELEASED(int keyCode);

	public abstract void KEYREPEATED(int keyCode);

	protected void keyPressed(int keyCode) {
		KEYPRESSED(keyCode);
	}

	protected void keyReleased(int keyCode) {
		KEYRELEASED(keyCode);
	}

	protected void keyRepeated(int keyCode) {
		KEYREPEATED(keyCode);
	}
}
