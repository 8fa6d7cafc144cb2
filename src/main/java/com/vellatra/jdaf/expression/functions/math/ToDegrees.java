package com.vellatra.jdaf.expression.functions.math;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;

/**
 * ToDegrees(x): the angle x in radians converted to degrees.
 */
public class ToDegrees extends AbstractMathFunction {

	public String getName() {
		return "todegrees";
	}

	public double evaluateDouble(Object[] parm, ValueInterface v) throws ExprException {
		return Math.toDegrees(getArguments(parm, 1, 1)[0]);
	}
}
