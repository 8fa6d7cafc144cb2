package com.vellatra.jdaf.pcollection;

import java.text.Collator;
import java.util.Locale;

/**
 * Comparison helpers for column values.
 */
public class PUtillities {

	private static Collator scandinavianCollator = null;

	/**
	 * A Danish collator, so that æ, ø and å sort after z.
	 */
	public static synchronized Collator getScandinavianCollator() {
		if (scandinavianCollator == null)
			scandinavianCollator = Collator.getInstance(new Locale("da", "DK"));
		return scandinavianCollator;
	}

	/**
	 * Null-safe string comparison; null sorts first. The result is -1, 0 or 1.
	 */
	public static int compare(String s1, String s2) {
		if (s1 == null)
			return s2 == null ? 0 : -1;
		if (s2 == null)
			return 1;
		return Integer.signum(s1.compareTo(s2));
	}
}
