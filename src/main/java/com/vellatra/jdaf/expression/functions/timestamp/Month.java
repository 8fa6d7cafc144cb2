package com.vellatra.jdaf.expression.functions.timestamp;

import java.util.Calendar;

/**
 * Month(timestamp): the month, 1 for January to 12 for December.
 */
public class Month extends AbstractTimestampPart {

	public String getName() {
		return "month";
	}

	protected int getPart(Calendar c) {
		return c.get(Calendar.MONTH) + 1;
	}
}
