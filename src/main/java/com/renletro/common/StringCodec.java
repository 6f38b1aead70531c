/*
 * Base64 helpers shaped to work one block at a time, each built on java.util.Base64 or on a table
 * made from the standard alphabet.
 */
package com.renletro.common;

import java.io.IOException;
import java.util.Arrays;
import java.util.Base64;

/**
 * Base64 pieces used by Base64OutputStream and the key loader, on the JDK's codec.
 */
public class StringCodec {
	private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

	/**
	 * Indexed by the low 7 bits of a character: its value for alphabet characters, -1 for '=',
	 * -5 for white space and -9 for anything else.
	 */
	public static byte[] getDecodabet(int options) {
		// 128 entries, so any ASCII character can index it directly. Unlisted characters keep -9.
		byte[] table = new byte[128];
		Arrays.fill(table, (byte) -9);
		for (int i = 0; i < ALPHABET.length(); i++) {
			// Each alphabet character maps to its position: 'A' gives 0 and '/' gives 63.
			table[ALPHABET.charAt(i)] = (byte) i;
		}
		table['='] = -1;
		table[' '] = table['\t'] = table['\n'] = table['\r'] = -5;
		return table;
	}

	/**
	 * Encodes the first numSigBytes (1 to 3) bytes of src into b4, padded with '='.
	 */
	public static byte[] encodeBlock(byte[] b4, byte[] src, int numSigBytes, int options) {
		// The JDK encoder pads its output. One byte gives two characters and "==", two bytes give
		// three characters and "=". b4 must hold 4 bytes.
		byte[] encoded = Base64.getEncoder().encode(Arrays.copyOf(src, numSigBytes));
		System.arraycopy(encoded, 0, b4, 0, 4);
		return b4;
	}

	/**
	 * Decodes four characters at srcOff into dest and returns the number of bytes written.
	 */
	public static int decode4to3(byte[] src, int srcOff, byte[] dest, int destOff, int options) throws IOException {
		// Returns 1 to 3 depending on the '=' padding. dest needs room for that many bytes at
		// destOff.
		byte[] decoded = decode(new String(src, srcOff, 4, "US-ASCII"));
		System.arraycopy(decoded, 0, dest, destOff, decoded.length);
		return decoded.length;
	}

	/**
	 * Whitespace and any other character outside the alphabet are skipped; bad padding throws
	 * IOException.
	 */
	public static byte[] decode(String text) throws IOException {
		try {
			// Whitespace is removed first. The MIME decoder then ignores any other character
			// outside the alphabet.
			return Base64.getMimeDecoder().decode(text.replaceAll("\\s", ""));
		} catch (IllegalArgumentException e) {
			throw new IOException(e);
		}
	}
}
