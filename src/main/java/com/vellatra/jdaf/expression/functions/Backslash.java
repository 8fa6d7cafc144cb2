/*
 * Builds a string of backslashes whose length comes from the optional first argument, defaulting
 * to one. Any failure while reading the argument is reported as a single ExprException.
 */
package com.vellatra.jdaf.expression.functions;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;

/*******************************************************************************
 * The backslash function returns the character \ repeated the given number of
 * times (default once).
 ******************************************************************************/

public class Backslash extends AbstractFunction {
    @Override
    public String getName() {
        return "backslash";
    }

    @Override
    public String getReturnType() {
        return "java.lang.String";
    }

    @Override
    public String evaluateString(final Object[] parm, final ValueInterface v) throws ExprException {
        try {
            int count = 1;
            if (parm != null && parm.length > 0) {
                // The argument must be a Double and is truncated toward zero, so 2.9 gives two
                // backslashes. Zero or a negative count gives an empty string because the loop
                // never runs.
                count = (int) ((Double) parm[0]).doubleValue();
            }
            String s = "";
            for (int i = 0; i < count; i++) {
                s = s + "\\";
            }
            return s;
        } catch (final Exception e) {
            throw super.evaluationException("Function backslash: 1 or 0 integer argument expected");
        }
    }

}
