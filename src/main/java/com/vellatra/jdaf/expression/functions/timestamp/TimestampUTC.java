package com.vellatra.jdaf.expression.functions.timestamp;

import java.util.TimeZone;

/**
 * TimestampUTC(year, month, day [, hour [, minute [, second]]]): as Timestamp, read in UTC.
 */
public class TimestampUTC extends TimestampFunction {

	public String getName() {
		return "timestamputc";
	}

	protected TimeZone getTimeZone() {
		return TimeZone.getTimeZone("UTC");
	}
}
