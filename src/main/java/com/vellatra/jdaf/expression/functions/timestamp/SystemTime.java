/*
 * Expression function with no arguments that returns the current time as a java.sql.Timestamp.
 */
package com.vellatra.jdaf.expression.functions.timestamp;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.expression.functions.AbstractFunction;

import java.sql.Timestamp;

/**
 * SystemTime(): the current time.
 */
public class SystemTime extends AbstractFunction {

	public String getName() {
		return "systemtime";
	}

	public String getReturnType() {
		return "java.sql.Timestamp";
	}

	public Timestamp evaluateTimestamp(Object[] parm, ValueInterface v) throws ExprException {
		// A null or empty argument array both count as no arguments; any argument fails, as the
		// test SystemTime(1) checks.
		if (parm != null && parm.length > 0)
			throw super.evaluationException("Function SystemTime: no arguments expected");
		// Precision is the milliseconds of System.currentTimeMillis.
		return new Timestamp(System.currentTimeMillis());
	}
}
