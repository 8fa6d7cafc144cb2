/*
 * Computes the width of a bounding box given as a string of four numbers, comma-separated by
 * default, for expressions that call bboxwidth.
 */
package com.vellatra.cbinfo.expression.functions;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.expression.functions.AbstractFunction;

public class BBoxWidth extends AbstractFunction {
    
    private String name = "bboxwidth";

    public String getName() {
        return name;
    }

    public String getReturnType() {
        return "double";
    }


    /**
     * Takes the first and third fields as x1 and x2 and returns x2 minus x1; for example,
     * "0,10,100,60" gives 100 - 0 = 100. The optional second argument replaces the comma and is
     * used by String.split as a regular expression, so characters such as | or . must be escaped.
     * Fewer than four fields, a non-numeric field or a null first argument each end in
     * ExprException code 3.
     */
    public double evaluateDouble(Object[] parm, ValueInterface v) throws ExprException {
        try {

            double x1=0;
            double x2=0;
            String separator = ",";
            
            if (parm.length > 1) {
                separator = (String)parm[1];
            }
            
            String s[] = ((String)parm[0]).split(separator);
            x1 = Double.parseDouble(s[0].trim());
            x2 = Double.parseDouble(s[2].trim());
            
            return x2-x1;
            
        } catch (Exception e) {
            throw new ExprException(3, "Error in function '" + name + "'. " + e.getMessage());
        }

    }
}
