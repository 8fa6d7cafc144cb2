/*
 * Supplies Calendar.YEAR, e.g. 2000, as the timestamp part for the function year.
 */
package com.vellatra.jdaf.expression.functions.timestamp;

import java.util.Calendar;

/**
 * Year(timestamp): the year, e.g. 2000.
 */
public class Year extends AbstractTimestampPart {

	public String getName() {
		return "year";
	}

	protected int getPart(Calendar c) {
		return c.get(Calendar.YEAR);
	}
}
