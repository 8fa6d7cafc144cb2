package com.vellatra.jdaf.expression.functions.timestamp;

import java.util.TimeZone;

/**
 * FormatTimestampUTC(timestamp [, format]): as FormatTimestampLocal, written in UTC.
 */
public class FormatTimestampUTC extends FormatTimestampLocal {

	public String getName() {
		return "formattimestamputc";
	}

	protected TimeZone getTimeZone() {
		return TimeZone.getTimeZone("UTC");
	}
}
