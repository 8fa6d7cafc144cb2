/*
 * Base for functions whose only meaningful result is a boolean. getReturnType reports boolean, and
 * subclasses implement evaluateBoolean.
 */
package com.vellatra.cbinfo.expression.functions;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.expression.functions.FunctionInterface;
import com.vividsolutions.jts.geom.Geometry;

import java.sql.Timestamp;

public abstract class AbstractPredicateFunction implements FunctionInterface {
    
    public String getReturnType() {
        return "boolean";
    }

    /**
     * The non-boolean evaluate methods return 0 or null instead of throwing, so calling one on a
     * predicate yields a neutral value rather than an error.
     */
    public double evaluateDouble(Object[] parm, ValueInterface v) throws ExprException {
        return 0d;
    }

    public String evaluateString(Object[] parm, ValueInterface v) throws ExprException {
        return null;
    }
    
    public Timestamp evaluateTimestamp(Object[] parm, ValueInterface v) throws ExprException {
        return null;
    }

    public Geometry evaluateGeometry(Object[] parm, ValueInterface v) throws ExprException {
        return null;
    }

    public Object evaluateUserdefined(Object[] parm, ValueInterface v) throws ExprException {
        return null;
    }
    
}
