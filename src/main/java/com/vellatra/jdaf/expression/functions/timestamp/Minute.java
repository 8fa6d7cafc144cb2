/*
 * Supplies Calendar.MINUTE as the timestamp part for the expression function named minute.
 */
package com.vellatra.jdaf.expression.functions.timestamp;

import java.util.Calendar;

/**
 * Minute(timestamp): the minute, 0 to 59.
 */
public class Minute extends AbstractTimestampPart {

	public String getName() {
		return "minute";
	}

	protected int getPart(Calendar c) {
		return c.get(Calendar.MINUTE);
	}
}
