/*
 * Test function named altid_ti whose double evaluation ignores its arguments and the value set and
 * always returns 10. Asking it for any other return type falls through to the errors thrown by
 * AbstractFunction.
 */
package com.vellatra.jdaf.expression.functions;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;

/*******************************************************************************
 * Simple test function. Returns the double value 10.
 ******************************************************************************/
public class Altid_ti extends AbstractFunction {
    @Override
    public String getName() {
        return "altid_ti";
    }

    @Override
    public String getReturnType() {
        return "double";
    }

    @Override
    public double evaluateDouble(final Object[] parm, final ValueInterface v) throws ExprException {
        return 10;
    }
}
