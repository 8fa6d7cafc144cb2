/*
 * Computes the height of a bounding box given as a string of four numbers, comma-separated by
 * default, for expressions that call bboxheight.
 */
package com.vellatra.cbinfo.expression.functions;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.expression.functions.AbstractFunction;

public class BBoxHeight extends AbstractFunction {
    
    private String name = "bboxheight";

    public String getName() {
        return name;
    }

    public String getReturnType() {
        return "double";
    }


    /**
     * Takes the second and fourth fields as y1 and y2 and returns y2 minus y1; for example,
     * "0,10,100,60" gives 60 - 10 = 50. The optional second argument replaces the comma and is
     * used by String.split as a regular expression, so characters such as | or . must be escaped.
     * Fewer than four fields, a non-numeric field or a null first argument each end in
     * ExprException code 3.
     */
    public double evaluateDouble(Object[] parm, ValueInterface v) throws ExprException {
        try {

            double y1=0;
            double y2=0;
            String separator = ",";
            
            if (parm.length > 1) {
                separator = (String)parm[1];
            }
            
            String s[] = ((String)parm[0]).split(separator);
            y1 = Double.parseDouble(s[1].trim());
            y2 = Double.parseDouble(s[3].trim());
            
            return y2-y1;
            
        } catch (Exception e) {
            throw new ExprException(3, "Error in function '" + name + "'. " + e.getMessage());
        }

    }
}
