/*
 * Returns the square root of one numeric argument checked by getArguments; 9 gives 3, and a
 * negative value gives NaN, not an error.
 */
package com.vellatra.jdaf.expression.functions.math;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;

/**
 * Sqrt(x): the square root of x.
 */
public class Sqrt extends AbstractMathFunction {

	public String getName() {
		return "sqrt";
	}

	public double evaluateDouble(Object[] parm, ValueInterface v) throws ExprException {
		return Math.sqrt(getArguments(parm, 1, 1)[0]);
	}
}
