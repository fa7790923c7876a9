package RalreRo;

import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the ad SDK's VservManager (an ad service, not rebuilt): it shows no ad. At the start
 * it hands over to the game as the SDK does when its ad is done; at the end it ends the MIDlet.
 */
public class VservManager {
	public static boolean startMainApp;
	private final MIDlet midlet;

	public VservManager(MIDlet midlet, Hashtable config) {
		this.midlet = midlet;
	}

	public void showAtStart() {
		startMainApp = true;
		RalreRo_2 app = (RalreRo_2) midlet;
		app.constructorMainApp();
		app.startMainApp();
	}

	public void showAtEnd() {
		midlet.notifyDestroyed();
	}
}
