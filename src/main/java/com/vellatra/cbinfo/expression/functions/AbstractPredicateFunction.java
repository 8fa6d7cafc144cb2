/*
 * Base for boolean-valued functions: the return type is reported as boolean, and every non-boolean
 * evaluation returns 0 or null instead of throwing, leaving getName and evaluateBoolean to
 * subclasses.
 */
package com.vellatra.cbinfo.expression.functions;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.expression.functions.FunctionInterface;
import com.vividsolutions.jts.geom.Geometry;

import java.sql.Timestamp;

public abstract class AbstractPredicateFunction implements FunctionInterface {

	@Override
	public String getReturnType() {
		return "boolean";
	}

	/**
	 * Callers that evaluate a predicate as a number get 0, and as any other type get null, not an
	 * error.
	 */
	@Override
	public double evaluateDouble(Object[] parm, ValueInterface v) throws ExprException {
		return 0;
	}

	@Override
	public String evaluateString(Object[] parm, ValueInterface v) throws ExprException {
		return null;
	}

	@Override
	public Timestamp evaluateTimestamp(Object[] parm, ValueInterface v) throws ExprException {
		return null;
	}

	@Override
	public Geometry evaluateGeometry(Object[] parm, ValueInterface v) throws ExprException {
		return null;
	}

	@Override
	public Object evaluateUserdefined(Object[] parm, ValueInterface v) throws ExprException {
		return null;
	}

}
