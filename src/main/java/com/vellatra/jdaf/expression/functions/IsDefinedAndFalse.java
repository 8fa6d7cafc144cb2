/*
 * True only when every argument names a value defined in v whose string form StringUtil.isFalse
 * accepts.
 */
package com.vellatra.jdaf.expression.functions;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.global.StringUtil;

public class IsDefinedAndFalse extends AbstractFunction {

	public static final String ISDEFINEDANDFALSE = "isdefinedandfalse";

	public String getName() {
		return ISDEFINEDANDFALSE;
	}

	public String getReturnType() {
		return "boolean";
	}

	public boolean evaluateBoolean(Object[] parm, ValueInterface v)
			throws ExprException {
		for (int i = 0; i < parm.length; i++) {
			String varName = (String) parm[i];
			// A null v makes any call with arguments false. With no arguments the result is true
			// without touching v.
			if (v == null || v.getValueIndex(varName) < 0) {
				return false;
			}
			int idx = v.getValueIndex(varName);
			if(!StringUtil.isFalse(v.getStringValue(idx))){
				return false;
			}
		}
		return true;
	}

}
