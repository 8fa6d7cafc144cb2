/*
 * Returns the natural logarithm of one numeric argument checked by getArguments; 0 gives negative
 * infinity and a negative value gives NaN.
 */
package com.vellatra.jdaf.expression.functions.math;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;

/**
 * Log(x): the natural logarithm of x.
 */
public class Log extends AbstractMathFunction {

	public String getName() {
		return "log";
	}

	public double evaluateDouble(Object[] parm, ValueInterface v) throws ExprException {
		return Math.log(getArguments(parm, 1, 1)[0]);
	}
}
