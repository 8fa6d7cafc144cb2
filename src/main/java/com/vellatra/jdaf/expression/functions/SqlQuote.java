/*
 * Turns one string argument into a SQL string literal by doubling every apostrophe and wrapping
 * the result in apostrophes, so abc'def becomes 'abc''def'.
 */
package com.vellatra.jdaf.expression.functions;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;
import com.tormeria.lib.util.StringUtils;

public class SqlQuote extends AbstractFunction {

	public String getName() {
		return "sqlquote";
	}

	public String getReturnType() {
		return "java.lang.String";
	}

	public String evaluateString(Object[] parm, ValueInterface valueInterface) throws ExprException {
		// Null, numbers and any argument count other than one are rejected with an ExprException
		// rather than quoted.
		if (parm == null || parm.length != 1) {
			throw super.evaluationException("Function SqlQuote: 1 argument expected");
		} else {
			if (!(parm[0] instanceof String)) {
				throw super.evaluationException("Function SqlQuote: argument must be a string");
			}
			String str = (String) parm[0];
			return "'" + StringUtils.replace(str, "'", "''") + "'";
		}
	}

}
