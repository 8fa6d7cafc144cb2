/*
 * Supplies Calendar.SECOND as the timestamp part for the expression function named second.
 */
package com.vellatra.jdaf.expression.functions.timestamp;

import java.util.Calendar;

/**
 * Second(timestamp): the whole seconds, 0 to 59.
 */
public class Second extends AbstractTimestampPart {

	public String getName() {
		return "second";
	}

	protected int getPart(Calendar c) {
		// Milliseconds are a separate Calendar field, so 15.5 seconds gives 15.
		return c.get(Calendar.SECOND);
	}
}
