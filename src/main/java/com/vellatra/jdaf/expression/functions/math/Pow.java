package com.vellatra.jdaf.expression.functions.math;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;

/**
 * Pow(x, y): x raised to the power of y.
 */
public class Pow extends AbstractMathFunction {

	public String getName() {
		return "pow";
	}

	public double evaluateDouble(Object[] parm, ValueInterface v) throws ExprException {
		double[] d = getArguments(parm, 2, 2);
		return Math.pow(d[0], d[1]);
	}
}
