package com.tormeria.lib.util;

/**
 * Spells out a stretch of time given in milliseconds, e.g. 90000 ms as "1 minute 30 seconds".
 * Days, hours, minutes and seconds are shown from the largest unit that is not zero; a unit of
 * zero between them is left out.
 */
public class TimeInterval {

	private TimeInterval() {
	}

	/**
	 * Whole seconds, the milliseconds dropped: 90500 gives "1 minute 30 seconds", 400 gives
	 * "0 seconds".
	 */
	public static String timeIntervalStringSeconds(long millis) {
		return spell(millis / 1000, -1);
	}

	/**
	 * As timeIntervalStringSeconds, with the milliseconds added: 90500 gives "1 minute 30 seconds
	 * 500 ms".
	 */
	public static String timeIntervalStringMillis(long millis) {
		return (millis < 0 && millis > -1000 ? "-" : "") + spell(millis / 1000, Math.abs(millis % 1000));
	}

	private static String spell(long seconds, long millis) {
		StringBuilder sb = new StringBuilder();
		if (seconds < 0) {
			sb.append('-');
			seconds = -seconds;
		}
		long days = seconds / TimeString.SECS_IN_DAY;
		long hours = seconds % TimeString.SECS_IN_DAY / TimeString.SECS_IN_HOUR;
		long minutes = seconds % TimeString.SECS_IN_HOUR / TimeString.SECS_IN_MIN;
		long secs = seconds % TimeString.SECS_IN_MIN;
		append(sb, days, "day");
		append(sb, hours, "hour");
		append(sb, minutes, "minute");
		if (secs > 0 || sb.length() <= 1) {
			append(sb, secs, "second", true);
		}
		if (millis >= 0) {
			sb.append(' ').append(millis).append(" ms");
		}
		return sb.toString();
	}

	private static void append(StringBuilder sb, long value, String unit) {
		append(sb, value, unit, false);
	}

	private static void append(StringBuilder sb, long value, String unit, boolean always) {
		if (value == 0 && !always) {
			return;
		}
		if (sb.length() > 0 && sb.charAt(sb.length() - 1) != '-') {
			sb.append(' ');
		}
		sb.append(Pluralize.plural_s(value, unit));
	}
}
