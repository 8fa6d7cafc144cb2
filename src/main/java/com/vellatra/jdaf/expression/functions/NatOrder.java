/*
 * Compares two strings in natural order by delegating to
 * NumericStringCompare.numericStringCompareNull. The result is returned as a double.
 */
package com.vellatra.jdaf.expression.functions;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.pcollection.action.NumericStringCompare;

public class NatOrder extends AbstractFunction {

    public String getName() {
        return "natorder";
    }

    public String getReturnType() {
        return "double";
    }

    public double evaluateDouble(Object[] parm, ValueInterface v) throws ExprException {
        if(parm == null || parm.length < 2) {
            throw super.evaluationException("Function NatOrder(String, String): not enough arguments");
        }
        if(parm.length > 2) {
            throw super.evaluationException("Function NatOrder(String, String): too many arguments");
        }
        // Null arguments fail instanceof and are reported as wrong types, as are non-strings.
        if((parm[0] instanceof String) && (parm[1] instanceof String)) {
            return NumericStringCompare.numericStringCompareNull((String)(parm[0]), (String)(parm[1]));
        }
        throw super.evaluationException("Function NatOrder(String, String): wrong argument types");
    }
}
