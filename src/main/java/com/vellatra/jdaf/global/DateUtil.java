package com.vellatra.jdaf.global;

import java.util.Calendar;

/**
 * The parts of today's date in the default time zone, as java.util.Calendar numbers them.
 */
public class DateUtil {

	private DateUtil() {
	}

	public static int getCurrentYear() {
		return Calendar.getInstance().get(Calendar.YEAR);
	}

	/**
	 * @return the month counted from 0 (January) to 11, as Calendar.MONTH.
	 */
	public static int getCurrentMonth() {
		return Calendar.getInstance().get(Calendar.MONTH);
	}

	/**
	 * @return the day of the month, from 1.
	 */
	public static int getCurrentDayOfMonth() {
		return Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
	}
}
