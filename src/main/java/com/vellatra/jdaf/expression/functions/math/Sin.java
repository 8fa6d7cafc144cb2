/*
 * Returns the sine of one numeric argument taken as radians, after getArguments checks the count
 * and type, so pi/2 gives 1.
 */
package com.vellatra.jdaf.expression.functions.math;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;

/**
 * Sin(x): the sine of x radians.
 */
public class Sin extends AbstractMathFunction {

	public String getName() {
		return "sin";
	}

	public double evaluateDouble(Object[] parm, ValueInterface v) throws ExprException {
		return Math.sin(getArguments(parm, 1, 1)[0]);
	}
}
