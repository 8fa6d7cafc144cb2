/*
 * Returns the cosine of one numeric argument taken as radians, after getArguments checks the count
 * and type, so 0 gives 1.
 */
package com.vellatra.jdaf.expression.functions.math;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;

/**
 * Cos(x): the cosine of x radians.
 */
public class Cos extends AbstractMathFunction {

	public String getName() {
		return "cos";
	}

	public double evaluateDouble(Object[] parm, ValueInterface v) throws ExprException {
		return Math.cos(getArguments(parm, 1, 1)[0]);
	}
}
