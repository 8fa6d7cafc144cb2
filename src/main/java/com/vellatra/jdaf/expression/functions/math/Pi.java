package com.vellatra.jdaf.expression.functions.math;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;

/**
 * Pi(): the ratio of a circle's circumference to its diameter.
 */
public class Pi extends AbstractMathFunction {

	public String getName() {
		return "pi";
	}

	public double evaluateDouble(Object[] parm, ValueInterface v) throws ExprException {
		getArguments(parm, 0, 0);
		return Math.PI;
	}
}
