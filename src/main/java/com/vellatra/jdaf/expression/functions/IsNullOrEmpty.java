/*
 * True when its one argument is null or an empty string.
 */
package com.vellatra.jdaf.expression.functions;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;

public class IsNullOrEmpty extends AbstractFunction {

	public String getName() {
		return "isnullorempty";
	}

	public String getReturnType() {
		return "boolean";
	}

	public boolean evaluateBoolean(Object[] parm, ValueInterface v)
			throws ExprException {
		// A null array or any argument count other than one is an error, not false.
		if (parm == null || parm.length != 1) {
			throw super.evaluationException("IsNullOrEmpty takes a single argument");
		}

		if (parm[0] == null) {
			return true;
		}

		if (parm[0] instanceof String) {
			return ((String)parm[0]).isEmpty();
		} else {
			// Non-string values such as 1.2 raise an exception instead of returning false.
			throw super.evaluationException("IsNullOrEmpty: argument must be a string type");
		}
	}

}
