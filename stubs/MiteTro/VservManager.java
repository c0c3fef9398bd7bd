package MiteTro;

import java.util.Hashtable;

/**
 * Stand-in for the ad service's VservManager, which no registry serves. It shows no ad: at start
 * it lets the game begin, at the end it closes the MIDlet.
 */
public class VservManager {

	public static boolean startMainApp;

	private MainPRG midlet;

	public VservManager(MainPRG midlet, Hashtable config) {
		this.midlet = midlet;
	}

	public void showAtStart() {
		startMainApp = true;
		midlet.constructorMainApp();
		midlet.startMainApp();
	}

	public void showAtEnd() {
		midlet.notifyDestroyed();
	}
}
