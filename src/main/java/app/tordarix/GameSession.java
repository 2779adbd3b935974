package app.tordarix;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public class GameSession {
	private static GameSession instance;

	static public GameSession getInstance() {
		if (instance == null)
			instance = new GameSession();
		return instance;
	}

	// fills {N} with strings[N], the page's strings, and {name} with the value of that name in values
	public String format(String text, Object[] strings, Hashtable values) {
		StringBuffer out = new StringBuffer();
		int at = 0, open;
		// A "{" with no "}" after it ends the scan; the rest is copied as written.
		while ((open = text.indexOf('{', at)) >= 0) {
			int close = text.indexOf('}', open);
			if (close < 0)
				break;
			String key = text.substring(open + 1, close);
			// A named value is looked up first, but a key that parses as an index into strings
			// replaces it. A bad number, an index out of range or null strings throws, which keeps
			// the named value.
			Object value = values == null ? null : values.get(key);
			try {
				value = strings[Integer.parseInt(key)];
			} catch (RuntimeException e) {
				// not a number, or no such string: a named value, if any
			}
			// A key with no value stays as written, braces included: "{5} {none}" with two strings
			// and no such name is unchanged.
			out.append(text.substring(at, open)).append(value == null ? text.substring(open, close + 1) : value.toString());
			at = close + 1;
		}
		return out.append(text.substring(at)).toString();
	}

	// a resource of the suite, such as a page or an image, by its name
	public DataInputStream openInput(String name) throws IOException {
		// The leading "/" makes the name start from the root of the suite, not from this class's
		// package.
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
			// The message page is loaded from an empty stream, then given the text.
			PageView page = PageView.load(new DataInputStream(new ByteArrayInputStream(new byte[0])), strings);
			page.showMessage("Unable to render page\n" + e.getMessage());
			return page;
		}
	}
}
