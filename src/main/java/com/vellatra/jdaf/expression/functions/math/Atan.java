/*
 * Returns the arc tangent, in radians, of one numeric argument checked by getArguments, with a
 * result between -pi/2 and pi/2.
 */
package com.vellatra.jdaf.expression.functions.math;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;

/**
 * Atan(x): the arc tangent of x, in radians.
 */
public class Atan extends AbstractMathFunction {

	public String getName() {
		return "atan";
	}

	public double evaluateDouble(Object[] parm, ValueInterface v) throws ExprException {
		return Math.atan(getArguments(parm, 1, 1)[0]);
	}
}
