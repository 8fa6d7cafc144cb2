package com.vellatra.jdaf.pcollection;

import java.nio.charset.StandardCharsets;

/**
 * Base64 (RFC 4648) of bytes and of UTF-8 text, on java.util.Base64.
 */
public class Base64 {

	/**
	 * The option that keeps the encoding on one line; without it lines break every 76 characters.
	 */
	public static final int DONT_BREAK_LINES = 8;

	public static String encodeBytes(byte[] bytes) {
		return encodeBytes(bytes, 0);
	}

	public static String encodeBytes(byte[] bytes, int options) {
		if ((options & DONT_BREAK_LINES) != 0)
			return java.util.Base64.getEncoder().encodeToString(bytes);
		return java.util.Base64.getMimeEncoder(76, new byte[] { '\n' }).encodeToString(bytes);
	}

	public static String encodeString(String s) {
		return encodeBytes(s.getBytes(StandardCharsets.UTF_8), DONT_BREAK_LINES);
	}

	/**
	 * Line breaks and other characters outside the alphabet are skipped.
	 */
	public static byte[] decode(String s) {
		return java.util.Base64.getMimeDecoder().decode(s);
	}

	public static String decodeToString(String s) {
		return new String(decode(s), StandardCharsets.UTF_8);
	}
}
