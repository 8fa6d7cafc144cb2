/*
 * Percent-encodes text for a MapServer query string: the string is turned into UTF-8 bytes, a
 * space becomes '+', and every other byte marked in the escape table becomes %XX with upper-case
 * hex digits. The String overloads first count the bytes that need escaping and return or append
 * the input unchanged when there are none; otherwise they pass the bytes to the byte-array
 * overload.
 */
package com.vellatra.cbinfo.request.server.mapserver;

import java.io.UnsupportedEncodingException;

/**
 * Percent encoder for byte addressable, application/x-www-form-urlencoded
 * content. Supposes UTF-8 encoding of characters.
 */
public class MapserverQueryStringEncoder {

	private MapserverQueryStringEncoder() {
	}

	private static final String HEXDIGIT = "0123456789ABCDEF";
	private static final byte[] hexdigit = HEXDIGIT.getBytes();

	/**
	 * Marks bytes 0 to 32, 127 to 255 and the characters " & = + % as needing escape; commas and
	 * other ASCII punctuation pass through unchanged.
	 */
	private static boolean[] escape = new boolean[256];
	static {
		for (int i = 0; i < 33; i++)
			escape[i] = true; // control chars + space
		for (int i = 127; i < 256; i++)
			escape[i] = true; // DEL and 128-255
		escape[new Character('"').charValue()] = true;
		escape[new Character('&').charValue()] = true;
		escape[new Character('=').charValue()] = true;
		escape[new Character('+').charValue()] = true;
		escape[new Character('%').charValue()] = true;
	}

	/**
	 * Convert String to percent escapes for byte.
	 */
	public static String encode(String str) {
		assert (str != null);
		int escapechars = 0;
		final byte[] bytes;
		try {
			bytes = str.getBytes("UTF-8");
			for (int i = 0; i < bytes.length; i++) {
				int c = bytes[i] & 0xFF;
				if (escape[c])
					escapechars++;
			}
		} catch (java.io.UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		if (escapechars == 0)
			return str;
		// Each escaped byte adds up to two characters beyond the one it replaces, so the builder
		// is sized to avoid growing.
		final StringBuilder sb = new StringBuilder(str.length() + escapechars * 2);
		return encode(sb, bytes).toString();
	}

	/**
	 * Convert String to percent escapes for byte.
	 */
	public static StringBuilder encode(StringBuilder sb, String str) {
		assert (sb != null && str != null);
		int escapechars = 0;
		final byte[] bytes;
		try {
			bytes = str.getBytes("UTF-8");
			for (int i = 0; i < bytes.length; i++) {
				int c = bytes[i] & 0xFF;
				if (escape[c])
					escapechars++;
			}
		} catch (java.io.UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		if (escapechars == 0)
			return sb.append(str);
		return encode(sb, bytes);
	}

	public static StringBuilder encode(StringBuilder sb, final byte[] bytes) {
		for (int i = 0; i < bytes.length; i++) {
			// The mask maps negative Java bytes into 0 to 255; e.g. '&' (0x26) becomes "%26", and
			// each byte of a multi-byte UTF-8 character is escaped separately.
			int c = bytes[i] & 0xFF;
			if (escape[c]) {
				// encode(space) -> +
				if (c == 32)
					sb.append('+');
				else {
					sb.append('%');
					sb.append((char) hexdigit[c >> 4]);
					sb.append((char) hexdigit[c & 15]);
				}
			} else {
				// Only bytes below 127 reach this branch, so casting them to char yields the same
				// ASCII character.
				sb.append((char) c);
			}
		}
		return sb;
	}
}
