/*
 * Tests whether its one argument is a number: a Double, Float, Long or Integer, or a string that
 * parses as a double.
 */
package com.vellatra.jdaf.expression.functions;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;

public class IsNumber extends AbstractFunction {

	public String getName() {
		return "isnumber";
	}

	public String getReturnType() {
		return "boolean";
	}

	public boolean evaluateBoolean(Object[] parm, ValueInterface v)
			throws ExprException {
		if (parm == null || parm.length != 1) {
			throw super.evaluationException("IsNumber: single argument required");
		}

		// Now direct match:
		if (parm[0] instanceof Double
				|| parm[0] instanceof Float
				|| parm[0] instanceof Long
				|| parm[0] instanceof Integer
				) {
			return true;
		}
		// Double.valueOf trims surrounding whitespace and accepts forms such as '1e3' and
		// 'Infinity'. Parse failures give false.
		if(parm[0] instanceof String){
			try{
				double d = Double.valueOf((String)parm[0]);
				// 'NaN' parses successfully but is rejected here.
				return !Double.isNaN(d);
			}catch(Exception e){
				return false;
			}
		}
		// Null and all other types, for example BigDecimal, give false.
		return false;
	}
}
