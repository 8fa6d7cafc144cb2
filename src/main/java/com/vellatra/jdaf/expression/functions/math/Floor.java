package com.vellatra.jdaf.expression.functions.math;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;

/**
 * Floor(x): the largest whole number not greater than x.
 */
public class Floor extends AbstractMathFunction {

	public String getName() {
		return "floor";
	}

	public double evaluateDouble(Object[] parm, ValueInterface v) throws ExprException {
		return Math.floor(getArguments(parm, 1, 1)[0]);
	}
}
