/*
 * Returns Euler's number, about 2.718, and calls getArguments only to reject any argument,
 * discarding its empty result.
 */
package com.vellatra.jdaf.expression.functions.math;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;

/**
 * E(): the base of the natural logarithm.
 */
public class E extends AbstractMathFunction {

	public String getName() {
		return "e";
	}

	public double evaluateDouble(Object[] parm, ValueInterface v) throws ExprException {
		getArguments(parm, 0, 0);
		return Math.E;
	}
}
