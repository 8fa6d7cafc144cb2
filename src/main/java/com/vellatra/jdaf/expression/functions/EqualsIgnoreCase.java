package com.vellatra.jdaf.expression.functions;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;

/*******************************************************************************
 * EqualsIgnoreCase(String arg1, String arg2) returns true or false. This is an example program, how to define a function for the expression evaluator. In this example we need two string parameters. The returned value is boolean, a double or float should be returned as a Double object and a
 * string value as a String object.
 ******************************************************************************/

public class EqualsIgnoreCase extends AbstractFunction {
    @Override
    public String getName() {
        return "equalsignorecase";
    }

    @Override
    public String getReturnType() {
        return "boolean";
    }

    @Override
    public boolean evaluateBoolean(final Object[] parm, final ValueInterface v) throws ExprException {
        // Exactly two arguments are accepted. Fewer or more raise an error before any type check.
        if (parm == null || parm.length < 2) {
            throw super.evaluationException("Function EqualsIgnoreCase(String, String): not enough arguments");
        }
        if (parm.length > 2) {
            throw super.evaluationException("Function EqualsIgnoreCase(String, String): too many arguments");
        }
        // Each argument must be a String or null. Any other type raises an error.
        if ((parm[0] == null || parm[0] instanceof String) && (parm[1] == null || parm[1] instanceof String)) {
            // Parameters may be null
            if (parm[0] == null || parm[1] == null) {
                // Null on either side gives false, even when both are null.
                return false;
            }
            return ((String) parm[0]).equalsIgnoreCase((String) parm[1]);
        } else {
            throw super.evaluationException("Function EqualsIgnoreCase(String, String): wrong argument types");
        }
    }
}
