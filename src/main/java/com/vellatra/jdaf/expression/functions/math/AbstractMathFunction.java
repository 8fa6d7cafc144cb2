package com.vellatra.jdaf.expression.functions.math;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.functions.AbstractFunction;

/**
 * Superclass of the math functions. They all return a double, and every argument must be a
 * number.
 */
public abstract class AbstractMathFunction extends AbstractFunction {

	public String getReturnType() {
		return "double";
	}

	/**
	 * Checks that there are min to max arguments (max < 0: no upper limit), each a number, and
	 * returns them as doubles.
	 */
	protected double[] getArguments(Object[] parm, int min, int max) throws ExprException {
		int n = (parm == null) ? 0 : parm.length;
		if (n < min)
			throw super.evaluationException("Function " + getName() + ": Not enough arguments");
		if (max >= 0 && n > max)
			throw super.evaluationException("Function " + getName() + ": Too many arguments");
		double[] d = new double[n];
		for (int i = 0; i < n; i++) {
			if (!(parm[i] instanceof Number))
				throw super.evaluationException("Function " + getName() + ": Argument " + (i + 1) + " must be a number");
			d[i] = ((Number) parm[i]).doubleValue();
		}
		return d;
	}
}
