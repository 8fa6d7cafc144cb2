package com.vellatra.jdaf.expression.functions.math;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;

/**
 * Ceil(x): the smallest whole number not less than x.
 */
public class Ceil extends AbstractMathFunction {

	public String getName() {
		return "ceil";
	}

	public double evaluateDouble(Object[] parm, ValueInterface v) throws ExprException {
		return Math.ceil(getArguments(parm, 1, 1)[0]);
	}
}
