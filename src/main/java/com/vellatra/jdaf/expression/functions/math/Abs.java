/*
 * Returns the absolute value of one numeric argument, which getArguments checks and converts to
 * double, so -3.5 gives 3.5.
 */
package com.vellatra.jdaf.expression.functions.math;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;

/**
 * Abs(x): the absolute value of x.
 */
public class Abs extends AbstractMathFunction {

	public String getName() {
		return "abs";
	}

	public double evaluateDouble(Object[] parm, ValueInterface v) throws ExprException {
		return Math.abs(getArguments(parm, 1, 1)[0]);
	}
}
