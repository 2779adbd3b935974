/*
 * Decodes bytes as UTF-8, or with the platform default where UTF-8 is unsupported.
 */
package app.tordarix;

import java.io.UnsupportedEncodingException;

public class RemoteRecordCache {
	static public String decodeUtf8(byte[] data) {
		try {
			return new String(data, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return new String(data);
		}
	}
}
