/*
 * Function registered as "Error" that never returns a value: its string evaluation always throws.
 * The message of the thrown ExprException is the first argument, or null when the argument list is
 * empty.
 */
package com.vellatra.jdaf.expression.functions;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;

/*******************************************************************************
 * Returns an Error
 * @see com.vellatra.jdaf.expression.functions.FunctionInterface
 ******************************************************************************/

public class ErrorFunction extends AbstractFunction {
    @Override
    public String getName() {
        return "Error";
    }

    @Override
    public String getReturnType() {
        return "java.lang.String";
    }

    @Override
    public String evaluateString(final Object[] parm, final ValueInterface v) throws ExprException {
        if (parm.length > 0) {
            // The first argument is cast to String, so a non-string argument raises
            // ClassCastException instead of the ExprException.
            throw new ExprException((String) parm[0]);
        } else {
            throw new ExprException(null);
        }
    }

}
