package com.vellatra.jdaf.global;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Decodes URL-encoded text (%XX as UTF-8 bytes, '+' as a space) like java.net.URLDecoder, but
 * never throws: a '%' that is not followed by two hex digits is kept as it is, so text that was
 * only partly encoded, such as "50% off", comes through.
 */
public class TolerantURLDecoder {

	private TolerantURLDecoder() {
	}

	public static String decode(String s) {
		if (s == null || (s.indexOf('%') < 0 && s.indexOf('+') < 0)) {
			return s;
		}
		StringBuilder sb = new StringBuilder(s.length());
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int i = 0;
		while (i < s.length()) {
			char c = s.charAt(i);
			if (c == '%' && i + 2 < s.length() && hex(s.charAt(i + 1)) >= 0 && hex(s.charAt(i + 2)) >= 0) {
				// Collect a run of escapes, so that a character of several UTF-8 bytes is decoded
				// as one.
				bytes.reset();
				while (i + 2 < s.length() && s.charAt(i) == '%' && hex(s.charAt(i + 1)) >= 0 && hex(s.charAt(i + 2)) >= 0) {
					bytes.write(hex(s.charAt(i + 1)) * 16 + hex(s.charAt(i + 2)));
					i += 3;
				}
				sb.append(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
			} else {
				sb.append(c == '+' ? ' ' : c);
				i++;
			}
		}
		return sb.toString();
	}

	private static int hex(char c) {
		return Character.digit(c, 16);
	}
}
