/*
 * Expression function "isvalid": converts the first argument to a JTS geometry and returns its
 * validity, with an optional Boolean second argument that turns an invalid result into an error
 * instead of false.
 */
package com.vellatra.jdaf.expression.functions.geometry;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.expression.functions.AbstractFunction;
import com.vividsolutions.jts.geom.Geometry;

public class IsValid extends AbstractFunction {
    public String getName(){
        return "isvalid";
    }
    
    public String getReturnType() {
        return "boolean";
    }
    
    public boolean evaluateBoolean(Object parm[], ValueInterface info)
    throws com.vellatra.jdaf.expression.ExprException {
        boolean isValid = false;
        boolean throwException = false;

        try {
            Geometry g = GeometryUtil.toGeometry(parm[0]);
            // The flag is read before validity is tested, so a non-Boolean second argument fails
            // with the wrapped cast error even for a valid geometry.
            if (parm.length > 1) {
                // Throw exception if isValid() returns false.
                throwException = ((Boolean)parm[1]).booleanValue();
            }
            isValid = g.isValid();
            
        } catch (Exception e) {
            throw new ExprException(3, "Error in geometry function 'IsValid'. " + e);
        }
        // This check sits outside the try, so its message reaches the caller without the "Error in
        // geometry function" prefix.
        if (!isValid && throwException) {
            throw new ExprException(3, "The geometry is not valid");
        }
        
        return isValid;
    }
}
