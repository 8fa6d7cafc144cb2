/*
 * Returns the greatest of one or more numeric arguments, with no upper limit on their count, as
 * checked by getArguments.
 */
package com.vellatra.jdaf.expression.functions.math;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;

/**
 * Max(x1, x2, ...): the greatest of its arguments.
 */
public class Max extends AbstractMathFunction {

	public String getName() {
		return "max";
	}

	public double evaluateDouble(Object[] parm, ValueInterface v) throws ExprException {
		double[] d = getArguments(parm, 1, -1);
		// Starting from the first value needs no sentinel, and any NaN argument makes the result
		// NaN.
		double max = d[0];
		for (int i = 1; i < d.length; i++) {
			max = Math.max(max, d[i]);
		}
		return max;
	}
}
