/*
 * Returns the tangent of one numeric argument taken as radians, after getArguments checks the
 * count and type, so pi/4 gives about 1.
 */
package com.vellatra.jdaf.expression.functions.math;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;

/**
 * Tan(x): the tangent of x radians.
 */
public class Tan extends AbstractMathFunction {

	public String getName() {
		return "tan";
	}

	public double evaluateDouble(Object[] parm, ValueInterface v) throws ExprException {
		return Math.tan(getArguments(parm, 1, 1)[0]);
	}
}
