package com.tormeria.lib.util;

/**
 * XML text helpers.
 */
public class XMLUtils {

	private XMLUtils() {
	}

	/**
	 * Writes every character above 127 as a numeric character reference, e.g. "ø" as "&amp;#248;"
	 * and a character outside the BMP as one reference to its code point, so the text is plain
	 * ASCII whatever encoding its XML declaration names. Markup is left as it is.
	 */
	public static String xmlNCREncode(String xml) {
		if (xml == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(xml.length() + 16);
		for (int i = 0; i < xml.length(); ) {
			int cp = xml.codePointAt(i);
			if (cp > 127) {
				sb.append("&#").append(cp).append(';');
			} else {
				sb.append((char) cp);
			}
			i += Character.charCount(cp);
		}
		return sb.toString();
	}
}
