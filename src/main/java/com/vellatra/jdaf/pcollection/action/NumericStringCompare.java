package com.vellatra.jdaf.pcollection.action;

/**
 * Natural order of strings: runs of digits compare by their numeric value and other characters
 * ignoring case, so "a9" comes before "a10" and "1.9" before "1.20".
 */
public class NumericStringCompare {

	/**
	 * Returns -1, 0 or 1. Null sorts before any string; two nulls are equal.
	 */
	public static int numericStringCompareNull(String a, String b) {
		if (a == null)
			return b == null ? 0 : -1;
		if (b == null)
			return 1;
		int i = 0;
		int j = 0;
		while (i < a.length() && j < b.length()) {
			char ca = a.charAt(i);
			char cb = b.charAt(j);
			if (Character.isDigit(ca) && Character.isDigit(cb)) {
				int si = i;
				int sj = j;
				while (i < a.length() && Character.isDigit(a.charAt(i)))
					i++;
				while (j < b.length() && Character.isDigit(b.charAt(j)))
					j++;
				String na = stripZeros(a.substring(si, i));
				String nb = stripZeros(b.substring(sj, j));
				if (na.length() != nb.length())
					return na.length() < nb.length() ? -1 : 1;
				int c = na.compareTo(nb);
				if (c != 0)
					return c < 0 ? -1 : 1;
			} else {
				ca = Character.toLowerCase(Character.toUpperCase(ca));
				cb = Character.toLowerCase(Character.toUpperCase(cb));
				if (ca != cb)
					return ca < cb ? -1 : 1;
				i++;
				j++;
			}
		}
		int ra = a.length() - i;
		int rb = b.length() - j;
		return ra == rb ? 0 : ra < rb ? -1 : 1;
	}

	private static String stripZeros(String s) {
		int k = 0;
		while (k < s.length() - 1 && s.charAt(k) == '0')
			k++;
		return s.substring(k);
	}
}
