/*
 * Small static helpers: random UUID ids, joining strings with a separator, and a null-or-empty
 * check.
 */
package com.renletro.common;

import java.util.UUID;

public class IdGenerator {

	public static String nextId() {
		// A random (version 4) UUID in its 36-character text form.
		return UUID.randomUUID().toString();
	}

	/**
	 * A null part is written as "null".
	 */
	public static String join(String[] parts, String separator) {
		StringBuilder sb = new StringBuilder();
		// An empty array gives an empty string, and one part gives that part with no separator.
		for (int i = 0; i < parts.length; i++) {
			if (i > 0) {
				sb.append(separator);
			}
			sb.append(parts[i]);
		}
		return sb.toString();
	}

	public static boolean isEmpty(String text) {
		return text == null || text.length() == 0;
	}
}
