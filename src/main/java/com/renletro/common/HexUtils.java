/*
 * Formats a byte range as upper-case two-digit hex with a space between groups, so {0x0A, 0xFF,
 * 0x01} with groupSize 2 gives "0AFF 01".
 */
package com.renletro.common;

public class HexUtils {
	public static String toHex(byte[] buf, int groupSize, int offset, int len) {
		StringBuilder sb = new StringBuilder("");
		if (buf != null && buf.length > 0) {
			// A negative group size falls back to 4 and zero disables spacing; a null or empty
			// buffer returns null, and the range stops at the buffer's end.
			if (groupSize < 0) {
				groupSize = 4;
			}
			for (int i = offset; i < offset + len; i++) {
				if (i >= buf.length) {
					break;
				}
				if (groupSize > 0 && (i - offset) % groupSize == 0
						&& i > offset) {
					sb.append(" ");
				}
				String tmp = Integer.toHexString(buf[i] & 0xff);
				if (tmp.length() < 2) {
					sb.append('0');
				}
				sb.append(tmp.toUpperCase());
			}
		} else {
			return null;
		}
		return sb.toString();
	}
}
