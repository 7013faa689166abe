/*
 * Builds a short random id by writing both 64-bit halves of a random UUID in the base set by
 * ALPHABET's length.
 */
package com.dalrevel.utility.id;

import java.util.UUID;

public class IdGenerator {

	private static final String ALPHABET = "tsDbnPZKfJFxy3QjWv6z084emh5AGLToXUigYr9CIHc7qEOup2wkSdMNla1BRV";
	private static final int BASE = ALPHABET.length();

	private static StringBuffer shorten(long l) {

		StringBuffer b = new StringBuffer();
		// The do-while emits a digit even for zero, and digits come out least significant first.
		do {
			b.append(ALPHABET.charAt((int)Math.abs(l % BASE)));
			l /= BASE;
		} while (l != 0);

		return b;

	}

	public static String shortId(String name) {

		UUID u = UUID.randomUUID();
		return shorten(u.getLeastSignificantBits()).append(shorten(u.getMostSignificantBits())).toString();

	}

}
