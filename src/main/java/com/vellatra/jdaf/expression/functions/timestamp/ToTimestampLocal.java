package com.vellatra.jdaf.expression.functions.timestamp;

/**
 * ToTimestampLocal(value [, format]): as ToTimestamp, reading a string in the default time zone.
 */
public class ToTimestampLocal extends ToTimestamp {

	public String getName() {
		return "totimestamplocal";
	}
}
