/*
 * On its first start, the MIDlet stores itself and the session in AppHolder and gives the shared
 * PageView start.page as its delegate. Every start then shows that view.
 */
package app.tordarix;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Tordarix extends MIDlet {
	protected void startApp() {
		// On a resume, the page that is open stays.
		if (AppHolder.midlet == null) {
			AppHolder.midlet = this;
			AppHolder.session = GameSession.getInstance();
			// the strings that the pages' {0} and {1} show
			Object[] strings = { getAppProperty("MIDlet-Name"), getAppProperty("MIDlet-Version") };
			PageView.getInstance().setDelegate(GameSession.getInstance().openPage("start.page", strings));
		}
		Display.getDisplay(this).setCurrent(PageView.getInstance());
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}
}
