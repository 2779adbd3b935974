package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.midlet.MIDlet;

public class APoker extends MIDlet {
	private PokerCanvas canvas;

	private Form loading;

	protected void startApp() {
		// After a pause startApp runs again; the canvas is built only once and then shown again.
		if (canvas == null) {
			// one step for the record, then one for each of the ten images
			Gauge progress = new Gauge("Loading...", false, 11, 0);
			loading = new Form("American Poker");
			loading.append(progress);
			// Shown before the canvas is built, so the gauge is on screen while the PokerCanvas
			// constructor runs.
			Display.getDisplay(this).setCurrent(loading);
			canvas = new PokerCanvas(this, progress);
		}
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	public void exitApp() {
		// The system does not call destroyApp after notifyDestroyed, so it is called here first.
		destroyApp(true);
		notifyDestroyed();
	}

	public void onCanvasShown() {
		// the game is on screen: the loading screen is no longer needed
		loading = null;
	}
}
