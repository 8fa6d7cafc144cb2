package com.vellatra.jdaf.expression.functions.timestamp;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.expression.functions.AbstractFunction;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Timestamp(year, month, day [, hour [, minute [, second]]]): the timestamp of that local time.
 * Month is 1 for January, and the second may have a fraction. Values out of range carry over, so
 * Timestamp(2000, 1, 32) gives 1 February 2000.
 */
public class TimestampFunction extends AbstractFunction {

	public String getName() {
		return "timestamp";
	}

	public String getReturnType() {
		return "java.sql.Timestamp";
	}

	/**
	 * The time zone the arguments are read in.
	 */
	protected TimeZone getTimeZone() {
		return TimeZone.getDefault();
	}

	public Timestamp evaluateTimestamp(Object[] parm, ValueInterface v) throws ExprException {
		if (parm == null || parm.length < 3 || parm.length > 6)
			throw super.evaluationException("Function " + getName() + ": year, month, day [, hour, minute, second] arguments expected");
		double[] d = new double[6];
		for (int i = 0; i < parm.length; i++) {
			if (!(parm[i] instanceof Number))
				throw super.evaluationException("Function " + getName() + ": argument " + (i + 1) + " must be a number");
			d[i] = ((Number) parm[i]).doubleValue();
		}
		Calendar c = Calendar.getInstance(getTimeZone());
		c.clear();
		c.set((int) d[0], (int) d[1] - 1, (int) d[2], (int) d[3], (int) d[4], 0);
		return new Timestamp(c.getTimeInMillis() + Math.round(d[5] * 1000));
	}
}
