/*
 * Base for string-valued map functions: each subclass sets name in its constructor and implements
 * evaluateString, while every other evaluation type throws an ExprException naming the function.
 */
package com.vellatra.cbinfo.expression.functions;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.expression.functions.FunctionInterface;
import com.vividsolutions.jts.geom.Geometry;

import java.sql.Timestamp;

public abstract class AbstractCreateMap implements FunctionInterface {

	/**
	 * Empty until a subclass constructor assigns it; appears in getName and every error message.
	 */
	protected String name="";

	@Override
	public String getName() {
		return this.name;
	}


	@Override
	public String getReturnType() {
		return "java.lang.String";
	}

	/**
	 * Returns the argument at idx as a String, or defaultValue when idx is past the end or the
	 * argument is null; e.g. with two arguments, index 3 and default 125+125 gives 125+125. A
	 * non-String argument fails the cast.
	 */
	protected String getParm(Object[] parm, int idx, String defaultValue) {
		if (idx < parm.length && parm[idx]!=null) {
			return (String)parm[idx];
		}
		else {
			return defaultValue;
		}		
	}

	@Override
    public boolean evaluateBoolean(Object[] parm, ValueInterface v) throws ExprException {
		throw new ExprException("Error in function '" + name + "'. Returntype 'boolean' not supported.");
	}

	@Override
    public double evaluateDouble(Object[] parm, ValueInterface v) throws ExprException {
		throw new ExprException("Error in function '" + name + "'. Returntype 'double' not supported.");
	}

	@Override
    public Geometry evaluateGeometry(Object[] parm, ValueInterface v) throws ExprException {
		throw new ExprException("Error in function '" + name + "'. Returntype 'Geometry' not supported.");
	}

	@Override
    public Timestamp evaluateTimestamp(Object[] parm, ValueInterface v) throws ExprException {
		throw new ExprException("Error in function '" + name + "'. Returntype 'Timestamp' not supported.");
	}

	@Override
	public Object evaluateUserdefined(Object[] parm, ValueInterface v) throws ExprException {
		throw new ExprException("Error in function '" + name + "'. Userdefined returntype not supported.");
	}

}
