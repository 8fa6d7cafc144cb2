package com.vellatra.jdaf.expression.functions.timestamp;

/**
 * ToDate(value [, format]): the same conversion as ToTimestamp.
 */
public class ToDate extends ToTimestamp {

	public String getName() {
		return "todate";
	}
}
