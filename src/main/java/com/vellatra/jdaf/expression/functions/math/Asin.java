/*
 * Returns the arc sine, in radians, of one numeric argument checked by getArguments; values
 * outside -1 to 1 give NaN, not an error.
 */
package com.vellatra.jdaf.expression.functions.math;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;

/**
 * Asin(x): the arc sine of x, in radians.
 */
public class Asin extends AbstractMathFunction {

	public String getName() {
		return "asin";
	}

	public double evaluateDouble(Object[] parm, ValueInterface v) throws ExprException {
		return Math.asin(getArguments(parm, 1, 1)[0]);
	}
}
