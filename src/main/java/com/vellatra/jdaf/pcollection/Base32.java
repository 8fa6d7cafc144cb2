/*
 * Encodes UTF-8 text to Base32 by shifting bytes into a bit buffer and taking five bits at a time,
 * then pads with '=' to a multiple of eight characters. Decoding reverses this, stopping at the
 * first '='.
 */
package com.vellatra.jdaf.pcollection;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Base32 (RFC 4648, alphabet A-Z 2-7, "=" padding) of UTF-8 text. It suits file names, as it
 * uses no "/" and decoding ignores case.
 */
public class Base32 {

	/**
	 * The index of each character is its 5-bit value.
	 */
	private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

	public static String encodeString(String s) {
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		StringBuilder sb = new StringBuilder();
		int buffer = 0;
		int bits = 0;
		for (int i = 0; i < b.length; i++) {
			// Only the low bits-count bits are pending; older bits shifted higher are masked off
			// when read.
			buffer = (buffer << 8) | (b[i] & 0xff);
			bits += 8;
			while (bits >= 5) {
				sb.append(ALPHABET.charAt((buffer >> (bits - 5)) & 31));
				bits -= 5;
			}
		}
		if (bits > 0)
			sb.append(ALPHABET.charAt((buffer << (5 - bits)) & 31));
		while (sb.length() % 8 != 0)
			sb.append('=');
		return sb.toString();
	}

	/**
	 * A character outside the alphabet throws IllegalArgumentException.
	 */
	public static String decodeToString(String s) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int buffer = 0;
		int bits = 0;
		for (int i = 0; i < s.length() && s.charAt(i) != '='; i++) {
			int v = ALPHABET.indexOf(Character.toUpperCase(s.charAt(i)));
			if (v < 0)
				throw new IllegalArgumentException("Not a base32 character: '" + s.charAt(i) + "'");
			buffer = (buffer << 5) | v;
			bits += 5;
			// Fewer than 8 leftover bits at the end are padding and are dropped.
			if (bits >= 8) {
				out.write((buffer >> (bits - 8)) & 0xff);
				bits -= 8;
			}
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}
}
