package com.vellatra.jdaf.expression.functions.timestamp;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.expression.functions.AbstractFunction;

import java.util.Calendar;
import java.util.Date;

/**
 * Superclass of the functions that return one part of a timestamp (Year, Month, ...), read in the
 * default time zone.
 */
public abstract class AbstractTimestampPart extends AbstractFunction {

	public String getReturnType() {
		return "double";
	}

	/**
	 * Returns the part of the calendar this function stands for.
	 */
	protected abstract int getPart(Calendar c);

	public double evaluateDouble(Object[] parm, ValueInterface v) throws ExprException {
		if (parm == null || parm.length != 1)
			throw super.evaluationException("Function " + getName() + ": 1 timestamp argument expected");
		if (!(parm[0] instanceof Date))
			throw super.evaluationException("Function " + getName() + ": argument must be a timestamp");
		Calendar c = Calendar.getInstance();
		c.setTime((Date) parm[0]);
		return getPart(c);
	}
}
