package com.vellatra.jdaf.expression.functions.timestamp;

import java.util.TimeZone;

/**
 * ToTimestampUTC(value [, format]): as ToTimestamp, reading a string in UTC.
 */
public class ToTimestampUTC extends ToTimestamp {

	public String getName() {
		return "totimestamputc";
	}

	protected TimeZone getTimeZone() {
		return TimeZone.getTimeZone("UTC");
	}
}
