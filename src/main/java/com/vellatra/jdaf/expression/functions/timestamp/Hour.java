package com.vellatra.jdaf.expression.functions.timestamp;

import java.util.Calendar;

/**
 * Hour(timestamp): the hour of the day, 0 to 23.
 */
public class Hour extends AbstractTimestampPart {

	public String getName() {
		return "hour";
	}

	protected int getPart(Calendar c) {
		return c.get(Calendar.HOUR_OF_DAY);
	}
}
