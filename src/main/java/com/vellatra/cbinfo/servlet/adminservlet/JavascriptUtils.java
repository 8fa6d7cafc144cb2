/*
 * Formats doubles for JavaScript: whole numbers inside the safe integer range print as plain
 * digits, and anything else, including NaN and infinities, falls back to Double.toString.
 */
package com.vellatra.cbinfo.servlet.adminservlet;

import java.text.DecimalFormat;

public class JavascriptUtils {

	/**
	 * Private ctor to avoid instantiation
	 */
	private JavascriptUtils() {
	}

	public static String formatDouble(double val) {
		if (isSafeInteger(val)) {
			// Example: 1.0 gives "1" here, where Double.toString would give "1.0".
			return new DecimalFormat("#").format(val);
		} else {
			return Double.toString(val);
		}
	}

	// JavaScript's Number.MAX_SAFE_INTEGER and Number.MIN_SAFE_INTEGER

	protected static long MAX_SAFE_INTEGER = 9007199254740991L; // Math.pow(2, 53) - 1;
	protected static long MIN_SAFE_INTEGER = -9007199254740991L; // -(Math.pow(2, 53) - 1)

	/**
	 * NaN and infinities are rejected first; the lower bound is written as -MAX_SAFE_INTEGER,
	 * which equals MIN_SAFE_INTEGER.
	 */
	public static boolean isSafeInteger(double val) {
		return
				!Double.isNaN(val) &&
						!Double.isInfinite(val) &&
						Math.floor(val) == val &&
						val >= -MAX_SAFE_INTEGER &&
						val <= MAX_SAFE_INTEGER;
	}
}
