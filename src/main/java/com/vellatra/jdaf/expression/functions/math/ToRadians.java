package com.vellatra.jdaf.expression.functions.math;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;

/**
 * ToRadians(x): the angle x in degrees converted to radians.
 */
public class ToRadians extends AbstractMathFunction {

	public String getName() {
		return "toradians";
	}

	public double evaluateDouble(Object[] parm, ValueInterface v) throws ExprException {
		return Math.toRadians(getArguments(parm, 1, 1)[0]);
	}
}
