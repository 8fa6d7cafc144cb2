/*
 * Decodes the first argument with Base32.decodeToString and ignores the rest. Any exception, such
 * as a missing argument, a non-string argument or input the decoder rejects, becomes an
 * ExprException carrying the original message.
 */
package com.vellatra.jdaf.expression.functions;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.pcollection.Base32;

/**
 * Base32 decodes a string
 */
public class Base32Decode extends AbstractFunction {

    @Override
    public String getName() {
        return "base32decode";
    }

    @Override
    public String getReturnType() {
        return "java.lang.String";
    }

    @Override
    public String evaluateString(final Object[] parm, final ValueInterface v) throws ExprException {
        try {
            return Base32.decodeToString((String) parm[0]);
        } catch (final Exception e) {
            throw super.evaluationException("Function Base32Decode error: " + e.getMessage());
        }

    }

}
