/*
 * Encodes the first argument with Base32.encodeString and ignores the rest. Any exception, such as
 * a missing argument or a non-string argument, becomes an ExprException carrying the original
 * message text.
 */
package com.vellatra.jdaf.expression.functions;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.pcollection.Base32;

/**
 * Base32 encodes a string
 */
public class Base32Encode extends AbstractFunction {

    @Override
    public String getName() {
        return "base32encode";
    }

    @Override
    public String getReturnType() {
        return "java.lang.String";
    }

    @Override
    public String evaluateString(final Object[] parm, final ValueInterface v) throws ExprException {
        try {
            return Base32.encodeString((String) parm[0]);
        } catch (final Exception e) {
            throw super.evaluationException("Function Base32Encode error: " + e.getMessage());
        }

    }

}
