/*
 * Returns the base 10 logarithm of one numeric argument checked by getArguments; 1000 gives 3, 0
 * gives negative infinity and negatives give NaN.
 */
package com.vellatra.jdaf.expression.functions.math;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;

/**
 * Log10(x): the base 10 logarithm of x.
 */
public class Log10 extends AbstractMathFunction {

	public String getName() {
		return "log10";
	}

	public double evaluateDouble(Object[] parm, ValueInterface v) throws ExprException {
		return Math.log10(getArguments(parm, 1, 1)[0]);
	}
}
