/*
 * Formats byte arrays as hex dumps or compact hex strings, and parses hex text back into bytes.
 * dump splits a range into lines of a given width, each prefixed with a six-digit hex address.
 * dumpLine renders each line's hex column and an optional text column.
 */
package com.renletro.util;

public class HexUtil {

	private static String dumpLine(byte[] bytes, int offset, int len, int minLen, boolean includeText){
		String hexes = "";
		String text = "";
		int size = 0;
		for (int i = offset; i < offset + len && i < bytes.length; i++) {
			byte b = bytes[i];
			// A negative byte sign-extends, so -128 gives "FFFFFF80". The branch below keeps only
			// the last two digits, "80".
			String hex = Integer.toHexString(b).toUpperCase();
			if (hex.length() < 2) {
				hex = "0" + hex;
			} else if (hex.length() > 2) {
				hex = hex.substring(hex.length() - 2, hex.length());
			}
			hexes += hex + " ";
			if (includeText) {
				// digits, backquote and non-printable bytes are shown as '.'
				if (b < 0x21 || (b > 0x2f && b < 0x3a) || b == 96 || b > 126) {
					text += ".";
				} else {
					text += (char) b;
				}
			}
			size++;
		}
		// pad a short last line so the text column stays aligned
		if (size < minLen) {
			for (int i = size; i < minLen; i++) {
				hexes += "   ";
			}
		}

		if (includeText) {
			return hexes + "    " + text;
		} else {
			return hexes;
		}

	}

	public static String dump(byte[] bytes, int offset, int length, int width, boolean includeText) {
		StringBuilder val = new StringBuilder();
		// A length of zero or less means from offset to the end of the array.
		if (length <= 0) {
			length = bytes.length - offset;
		}
		int lineLen;
		// A width of zero or less, or one larger than the length, puts the whole range on one
		// line.
		if (width <= 0 || width > length) {
			lineLen = length;
		} else {
			lineLen = width;
		}
		for (int i = offset; i < offset + length && i < bytes.length; i += lineLen) {
			String addr = Integer.toHexString(i);
			if (addr.length() < 6) {
				for (int j = addr.length(); j < 6; j++) {
					addr = "0" + addr;
				}
			}
			// The address is zero-padded to six digits, so offset 16 prints "0x000010 ". A newline
			// follows each line only when width is positive.
			val.append("0x").append(addr.toUpperCase()).append(" ").append(dumpLine(bytes, i, lineLen, lineLen, includeText)).append(width > 0 ? "\n" : "");
		}
		return val.toString();
	}

	public static String dump(byte[] bytes, int offset, int len) {
		return dump(bytes, offset, len, 16, true);
	}

	public static String toHex(byte[] bytes, int step, int offset, int len) {
		StringBuilder val = new StringBuilder("");
		if (bytes != null && bytes.length > 0) {
			if (step < 0) {
				step = 4;
			}
			for (int i = offset; i < offset + len && i < bytes.length; i++) {

				// A space is inserted before every step-th byte. With step 2, bytes 01 02 03 give
				// "0102 03". A negative step becomes 4, and zero inserts no spaces.
				if (step > 0 && (i - offset) % step == 0 && i > offset) {
					val.append(" ");
				}
				String hex = Integer.toHexString(bytes[i] & 0xFF);
				if (hex.length() < 2) {
					val.append('0');
				}
				val.append(hex.toUpperCase());
			}
			return val.toString();
		} else {
			return null;
		}
	}

	public static byte[] parseHex(String hex) {
		if (hex != null && !hex.equals("")) {
			// Upper-casing first lets lowercase input match the digit table in nibble.
			hex = hex.toUpperCase();
			// An odd trailing character is ignored, since only whole pairs are decoded.
			int len = hex.length() / 2;
			char[] hexchars = hex.toCharArray();
			byte[] bytes = new byte[len];
			int p = 0;
			for (int i = 0; i < len; i++) {
				bytes[i] = (byte) (nibble(hexchars[p]) << 4 | nibble(hexchars[p + 1]));
				p += 2;
			}
			return bytes;
		} else {
			return null;
		}
	}

	private static byte nibble(char c) {
		return (byte) "0123456789ABCDEF".indexOf(c);
	}
}
