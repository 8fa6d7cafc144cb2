/*
 * True when its one argument is null. A null array or any other argument count raises an
 * evaluation exception rather than returning false.
 */
package com.vellatra.jdaf.expression.functions;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;

public class IsNull extends AbstractFunction {

	public String getName() {
		return "isnull";
	}

	public String getReturnType() {
		return "boolean";
	}

	public boolean evaluateBoolean(Object[] parm, ValueInterface v)
			throws ExprException {
		if (parm == null || parm.length != 1) {
			throw super.evaluationException("IsNull: single argument required");
		}

		return parm[0] == null;
	}

}
