/*
 * Returns the arc cosine, in radians, of one numeric argument checked by getArguments; values
 * outside -1 to 1 give NaN, not an error.
 */
package com.vellatra.jdaf.expression.functions.math;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;

/**
 * Acos(x): the arc cosine of x, in radians.
 */
public class Acos extends AbstractMathFunction {

	public String getName() {
		return "acos";
	}

	public double evaluateDouble(Object[] parm, ValueInterface v) throws ExprException {
		return Math.acos(getArguments(parm, 1, 1)[0]);
	}
}
