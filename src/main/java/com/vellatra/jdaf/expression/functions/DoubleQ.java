/*
 * Function named doubleq whose string evaluation ignores its arguments and the value set and
 * returns a string holding a single double-quote character.
 */
package com.vellatra.jdaf.expression.functions;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;

/**
 * Returns a double quote (") char
 *
 */
public class DoubleQ extends AbstractFunction {

    @Override
    public String getName() {
        return "doubleq";
    }

    @Override
    public String getReturnType() {
        return "java.lang.String";
    }

    @Override
    public String evaluateString(final Object[] parm, final ValueInterface v) throws ExprException {
        return "\"";
    }
}
