/*
 * Contract for a named expression function: getName gives the name it is called by, getReturnType
 * gives its result type as a string, and there is one evaluate method per result type. Each
 * evaluate method takes the argument array and a ValueInterface of named values, and reports
 * failure as ExprException.
 */
package com.vellatra.jdaf.expression.functions;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vividsolutions.jts.geom.Geometry;

import java.sql.Timestamp;

public interface FunctionInterface {
	public String getName();
	public String getReturnType();
	
	public double evaluateDouble(Object[] parm, ValueInterface v) throws ExprException;
	public String evaluateString(Object[] parm, ValueInterface v) throws ExprException;
	public boolean evaluateBoolean(Object[] parm, ValueInterface v) throws ExprException;
	public Timestamp evaluateTimestamp(Object[] parm, ValueInterface v) throws ExprException;
	public Geometry evaluateGeometry(Object[] parm, ValueInterface v) throws ExprException;
	public Object evaluateUserdefined(Object[] parm, ValueInterface v) throws ExprException;
}
