package com.vellatra.jdaf.expression.functions.timestamp;

/**
 * TimestampLocal(year, month, day [, hour [, minute [, second]]]): as Timestamp, read in the
 * default time zone.
 */
public class TimestampLocal extends TimestampFunction {

	public String getName() {
		return "timestamplocal";
	}
}
