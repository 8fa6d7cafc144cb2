package com.vellatra.jdaf.expression.functions.timestamp;

import java.util.Calendar;

/**
 * DayInMonth(timestamp): the day of the month, from 1.
 */
public class DayInMonth extends AbstractTimestampPart {

	public String getName() {
		return "dayinmonth";
	}

	protected int getPart(Calendar c) {
		return c.get(Calendar.DAY_OF_MONTH);
	}
}
