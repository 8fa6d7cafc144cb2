/*
 * Converts one argument of type string, number, boolean, timestamp or geometry to text, returning
 * null for null. Types are checked in turn and the first match returns; any other type or argument
 * count ends in an error.
 */
package com.vellatra.jdaf.expression.functions;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vividsolutions.jts.geom.Geometry;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

public class ToString extends AbstractFunction {

	/**
	 * Timestamps are formatted as year-month-day hours:minutes:seconds.milliseconds in the default
	 * time zone.
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	
	public String getName() {
		return "tostring";
	}

	public String getReturnType() {
		return "java.lang.String";
	}

	public String evaluateString(Object[] parm, ValueInterface v) throws ExprException {
		try {
			switch (parm.length) {
			default: {
				throw super.evaluationException("Function ToString: 1 argument expected");
			}
			case 1: {
				if (parm[0] == null) {
					return null;
				}
				if (parm[0] instanceof String) {
					return (String) parm[0];
				}
				if (parm[0] instanceof Double) {
					double d = ((Double) parm[0]).doubleValue();
					double f = Math.floor(d);
					// Whole numbers go through BigDecimal to avoid exponent notation: 1e10 prints
					// as "10000000000" instead of "1.0E10", and 3.0 prints as "3".
					if (d - f == 0) {
						return new BigDecimal(d).toPlainString();
					}
					// Fractions, NaN and infinities use Double's own form; for infinity, floor
					// returns infinity and the difference is NaN, so it prints "Infinity".
					return "" + d;
				}
				if (parm[0] instanceof Boolean) {
					if ((Boolean) parm[0]) {
						return "true";
					}
					return "false";
				}
				if (parm[0] instanceof Timestamp) {
					return dateFormat.format((Timestamp)parm[0]);
				}
				if (parm[0] instanceof Geometry) {
					return ((Geometry) parm[0]).toString();
				}
			}
			}
			throw super.evaluationException("Function ToString: 1 argument expected");
		} catch (Exception e) {
			throw super.evaluationException("Function ToString: Error converting to a string value: " + e.toString());
		}
	}

}
