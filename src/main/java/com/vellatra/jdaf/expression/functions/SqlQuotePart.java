/*
 * Doubles every apostrophe in one string argument without adding enclosing apostrophes, so the
 * result can sit inside a literal that the caller quotes; abc'def becomes abc''def.
 */
package com.vellatra.jdaf.expression.functions;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;
import com.tormeria.lib.util.StringUtils;

public class SqlQuotePart extends AbstractFunction {

	public String getName() {
		return "sqlquotepart";
	}

	public String getReturnType() {
		return "java.lang.String";
	}

	public String evaluateString(Object[] parm, ValueInterface valueInterface) throws ExprException {
		// Same argument checks as SqlQuote: exactly one argument, and it must be a String.
		if (parm == null || parm.length != 1) {
			throw super.evaluationException("Function SqlQuotePart: 1 argument expected");
		} else {
			if (!(parm[0] instanceof String)) {
				throw super.evaluationException("Function SqlQuotePart: argument must be a string");
			}
			String str = (String) parm[0];
			return StringUtils.replace(str, "'", "''");
		}
	}

}
