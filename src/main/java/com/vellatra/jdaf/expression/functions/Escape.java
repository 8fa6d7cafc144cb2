/*
 * Passes the first argument through Lexer.escapeText so that it can be placed in an expression. A
 * null argument is returned unchanged as null.
 */
package com.vellatra.jdaf.expression.functions;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.Lexer;
import com.vellatra.jdaf.expression.ValueInterface;

/*******************************************************************************
 * Escape takes a string which may have "'s in it and escape them for expressions.
 ******************************************************************************/
public class Escape extends AbstractFunction {
    @Override
    public String getName() {
        return "escape";
    }

    @Override
    public String getReturnType() {
        return "java.lang.String";
    }

    @Override
    public String evaluateString(final Object[] parm, final ValueInterface v) throws ExprException {
        try {
            String s = (String) parm[0];
            if (s != null) {
                s = Lexer.escapeText(s);
            }
            return s;
        } catch (final Exception e) {
            throw super.evaluationException("Function escape error: " + e.getMessage());
        }

    }

}
