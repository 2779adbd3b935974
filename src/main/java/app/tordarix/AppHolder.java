package app.tordarix;

import javax.microedition.midlet.MIDlet;

public class AppHolder {
	static public MIDlet midlet;

	/**
	 * Holds the GameSession that Tordarix.startApp sets; Widget.invokeCommand casts it back to
	 * that type.
	 */
	static public Object session;

	// every PageView calls this as it is made; nothing in the suite reads a view back from here,
	// so none is kept
	static public void register(PageView view) {
	}
}
