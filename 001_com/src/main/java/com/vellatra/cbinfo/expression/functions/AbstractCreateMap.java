/*
 * Common base for the map-creating expression functions. Each subclass sets name in its
 * constructor and implements only evaluateString, which returns a map image URL. The other typed
 * evaluate methods throw ExprException naming the function. Using a map function where a boolean,
 * double, geometry, timestamp or user-defined value is expected therefore fails at evaluation.
 */
package com.vellatra.cbinfo.expression.functions;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.expression.functions.FunctionInterface;
import com.vividsolutions.jts.geom.Geometry;

import java.sql.Timestamp;

public abstract class AbstractCreateMap implements FunctionInterface {
    
    /**
     * Empty until a subclass constructor assigns it. It is used in the error messages built here
     * and in the subclasses.
     */
    protected String name = "";

    public String getName() {
        return name;
    }
    
    public String getReturnType() {
        return "java.lang.String";
    }

    /**
     * Returns parm[idx] cast to String, or defaultValue when idx is past the end of parm or the
     * entry is null. For example, with two arguments, getParm(parm, 3, "125+125") returns
     * "125+125". A non-String entry throws ClassCastException.
     */
    protected String getParm (Object[] parm, int idx, String defaultValue) {
        if ((idx < parm.length) && (parm[idx]!=null)) {
            return (String) parm[idx];
        } else {
            return defaultValue;
        }
    }

    public boolean evaluateBoolean(Object[] parm, ValueInterface v) throws ExprException {
        throw new ExprException("Error in function '" + name + "'. Returntype 'boolean' not supported.");
    }


    public double evaluateDouble(Object[] parm, ValueInterface v) throws ExprException {
        throw new ExprException("Error in function '" + name + "'. Returntype 'double' not supported.");
    }


    public Geometry evaluateGeometry(Object[] parm, ValueInterface v) throws ExprException {
        throw new ExprException("Error in function '" + name + "'. Returntype 'Geometry' not supported.");
    }


    public Timestamp evaluateTimestamp(Object[] parm, ValueInterface v) throws ExprException {
        throw new ExprException("Error in function '" + name + "'. Returntype 'Timestamp' not supported.");
    }


    public Object evaluateUserdefined(Object[] parm, ValueInterface v) throws ExprException {
        throw new ExprException("Error in function '" + name + "'. Userdefined returntype not supported.");
    }
    


}
