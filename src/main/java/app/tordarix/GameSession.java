package app.tordarix;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public class GameSession {
	private static GameSession index;

	static public GameSession loadIndex() {
		if (index == null)
			index = new GameSession();
		return index;
	}

	// fills {N} with v[N], the page's strings, and {name} with b's value of that name
	public String format(String text, Object[] v, Hashtable b) {
		StringBuffer out = new StringBuffer();
		int at = 0, open;
		while ((open = text.indexOf('{', at)) >= 0) {
			int close = text.indexOf('}', open);
			if (close < 0)
				break;
			String key = text.substring(open + 1, close);
			Object value = b == null ? null : b.get(key);
			try {
				value = v[Integer.parseInt(key)];
			} catch (RuntimeException e) {
				// not a number, or no such string: a named value, if any
			}
			out.append(text.substring(at, open)).append(value == null ? text.substring(open, close + 1) : value.toString());
			at = close + 1;
		}
		return out.append(text.substring(at)).toString();
	}

	// a resource of the suite, such as a page or an image, by its name
	public DataInputStream openInput(String name) throws IOException {
		InputStream in = getClass().getResourceAsStream("/" + name);
		if (in == null)
			throw new IOException("No resource " + name);
		return new DataInputStream(in);
	}

	// the page of that name, or a page that says why it can't be had
	public PageView openPage(String name, Object[] strings) {
		try {
			return PageView.load(openInput(name), strings);
		} catch (IOException e) {
			PageView page = PageView.load(new DataInputStream(new ByteArrayInputStream(new byte[0])), strings);
			page.showMessage("Unable to render page\n" + e.getMessage());
			return page;
		}
	}
}
