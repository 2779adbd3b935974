/*
 * Holds an ad request as three integers (type, code, value) plus an optional argument array, built
 * from a binary record, from text, or directly. In a binary record a negative leading short marks
 * structured fields with tagged arguments. Otherwise that short is the byte length of UTF-8 text,
 * which is formatted through GameSession and then parsed like the String constructor's input. Text
 * starting with "admgr:" is split on commas into the integer fields and string arguments. Any
 * other text becomes type 1 with the whole text as its only argument.
 */
package app.tordarix;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public class AdSpec {
	public int type, code, value;
	
	public Object[] args;
	
	public AdSpec() {
	}
	
	/**
	 * Reads args[0], so it relies on args holding at least one element whenever type is 1. The
	 * String path always supplies that element.
	 */
	public boolean isBlank() {
		return type == 1 && (null == args[0] || "".equals(args[0]));
	}
	
	public AdSpec(int type) {
		this.type = type;
	}
	
	public AdSpec(int type, int code, int value) {
		this.type = type;
		this.code = code;
		this.value = value;
	}
	
	/**
	 * Argument tags are 1 for a UTF string formatted with strings and values, 2 for a byte array
	 * prefixed by an unsigned short length, and 3 for a boxed int. A count of 0 leaves args null.
	 */
	public AdSpec(DataInputStream data, Object[] strings, Hashtable values) throws IOException {
		short n = data.readShort();
		if (n < 0) {
			this.type = data.readInt();
			this.code = data.readInt();
			this.value = data.readInt();
			int count = data.readUnsignedByte();
			if (count > 0) {
				this.args = new Object[count];
				for (int x = 0; x < count; x++) {
					switch (data.readUnsignedByte()) {
					case 0x01:
						this.args[x] = GameSession.getInstance().format(data.readUTF(), strings, values);
						break;
					case 0x02:
						byte[] bytes = new byte[data.readUnsignedShort()];
						data.readFully(bytes);
						this.args[x] = bytes;
						break;
					case 0x03:
						this.args[x] = new Integer(data.readInt());
						break;
					}
				}
			}
		} else {
			// A length of 0 reads no bytes and yields empty text, which parseSpec turns into type
			// 1 with "" as its argument, so isBlank is true.
			byte[] bytes = new byte[n];
			data.readFully(bytes);
			String ad = RemoteRecordCache.decodeUtf8(bytes);
			parseSpec(GameSession.getInstance().format(ad, strings, values));
		}
	}
	
	public AdSpec(String ad) {
		parseSpec(ad);
	}
	
	/**
	 * Example: "admgr: 3, 7, 20, foo, bar" gives the tokens 3, 7, 20, foo and bar, then type 3,
	 * code 7, value 20 and args {"foo","bar"}. A trailing comma ends splitting, because the
	 * remainder trims to empty.
	 */
	private void parseSpec(String ad) {
		if (ad.startsWith("admgr:")) {
			ad = ad.substring(6);
			Vector tokens = new Vector();
			while (null != ad) {
				ad = ad.trim();
				if (ad.length() < 1)
					break;
				int comma = ad.indexOf(',');
				if (comma < 0) {
					tokens.addElement(ad);
					break;
				}
				tokens.addElement(ad.substring(0, comma).trim());
				ad = ad.substring(comma + 1);
			}
			// A type token that is missing, non-numeric or 0 leaves every field 0 and args null.
			int x = nextInt(tokens);
			if (x != 0) {
				this.type = x;
				this.code = nextInt(tokens);
				this.value = nextInt(tokens);
				if (tokens.size() > 0) {
					String[] w = new String[tokens.size()];
					for (x = 0; x < w.length; x++)
						w[x] = nextToken(tokens);
					setArgs(w);
				}
			}
		} else {
			this.type = 0x01;
			this.args = new Object[] { ad };
		}
	}
	
	public AdSpec setArgs(Object[] args) {
		this.args = args;
		return this;
	}
	
	/**
	 * Only type and code are compared, so specs differing just in value or args are equal.
	 */
	public boolean equals(Object obj) {
		if (obj instanceof AdSpec) {
			AdSpec c = (AdSpec) obj;
			return c.type == this.type && c.code == this.code;
		}
		return false;
	}
	
	static private final int nextInt(Vector t) {
		String x = nextToken(t);
		if (null != x) {
			try {
				return Integer.parseInt(x);
			} catch (NumberFormatException e) {}
		}
		return 0;
	}
	
	/**
	 * Takes tokens from the front, so they are consumed in their written order.
	 */
	static private final String nextToken(Vector t) {
		if (t.size() > 0) {
			Object a = t.elementAt(0);
			t.removeElementAt(0);
			return (String) a;
		}
		return null;
	}

}
