/*
 * Converts between an int and four bytes, where invert selects big-endian order and false selects
 * little-endian in both methods.
 */
package com.renletro.common;

public class ByteUtils {
	public static byte[] intToBytes(int n, boolean invert) {
		byte[] buf = new byte[4];
		for (int i = 0, z = 0; i < 4; i++) {
			// z runs -8, -16, -24, -32, which Java masks to shifts of 24, 16, 8 and 0, so step i
			// takes the i-th byte counting from the top.
			z -= 8;
			if (invert) {
				buf[i] = (byte) (n >>> z);
			} else {
				buf[3-i] = (byte) (n >>> z);
			}
		}
		return buf;
	}

	public static int bytesToInt(boolean invert,int offset, int len, byte... bs) {
		int r = 0;

		byte[] buf = new byte[4];

		if (offset < 0 || offset >= bs.length) {
			offset = 0;
		}
		if (offset + len >= bs.length) {
			len = bs.length - offset;
		}
		if (len > 4) {
			len = 4;
		}
		// For bs {1, 2} with len 2, invert gives 0x0102 (258) and false gives 0x0201 (513);
		// missing high bytes are zero.
		for (int i = 3; i >= 0; i--) {
			if (invert) {
				buf[3 - i] = (len > i) ? bs[offset + len - 1 - i] : 0;
			} else {
				buf[3-i] = (len > i) ? bs[offset + i] : 0;
			}
		}

		for (int i = 0; i < 4; i++) {
			r <<= 8;
			r |= (buf[i] & 0xff);
		}
		return r;
	}
}
