package com.vellatra.jdaf.expression.functions.math;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;

/**
 * Round(x): x rounded to the nearest whole number, halves rounded up (2.5 gives 3, -2.5 gives -2).
 */
public class Round extends AbstractMathFunction {

	public String getName() {
		return "round";
	}

	public double evaluateDouble(Object[] parm, ValueInterface v) throws ExprException {
		return Math.round(getArguments(parm, 1, 1)[0]);
	}
}
