/*
 * True only when every argument names a value that v can resolve, meaning getValueIndex is not
 * negative.
 */
package com.vellatra.jdaf.expression.functions;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;

public class IsDefined extends AbstractFunction {

	public static final String ISDEFINED = "isdefined";

	public String getName() {
		return ISDEFINED;
	}

	public String getReturnType() {
		return "boolean";
	}

	public boolean evaluateBoolean(Object[] parm, ValueInterface v)
			throws ExprException {
		// With no arguments the loop never runs and the result is true. A non-string argument
		// throws ClassCastException, which is not wrapped.
		for (int i = 0; i < parm.length; i++) {
			String varName = (String) parm[i];
			if (v.getValueIndex(varName) < 0) {
				return false;
			}
		}
		return true;
	}

}
