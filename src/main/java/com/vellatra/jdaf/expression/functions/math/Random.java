/*
 * Returns a new pseudo-random double from 0 up to but excluding 1 on each call, and calls
 * getArguments only to reject any argument given.
 */
package com.vellatra.jdaf.expression.functions.math;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;

/**
 * Random(): a pseudo-random number from 0 (included) to 1 (excluded).
 */
public class Random extends AbstractMathFunction {

	public String getName() {
		return "random";
	}

	public double evaluateDouble(Object[] parm, ValueInterface v) throws ExprException {
		getArguments(parm, 0, 0);
		return Math.random();
	}
}
