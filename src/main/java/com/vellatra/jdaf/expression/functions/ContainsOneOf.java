/*
 * Treats the first argument as a comma-separated list and returns true when any trimmed item
 * equals any later argument. Items are compared with Double arguments by numeric value and with
 * string arguments case-insensitively after trimming. For example, list "a, 2.0 ,B" matches the
 * argument 2 through item "2.0", and matches the argument "b". Any exception, including a null or
 * non-string argument, yields false instead of an error.
 */
package com.vellatra.jdaf.expression.functions;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;

public class ContainsOneOf extends AbstractFunction {
    @Override
    public String getName() {
        return "containsoneof";
    }

    @Override
    public String getReturnType() {
        return "boolean";
    }

    @Override
    public boolean evaluateBoolean(final Object[] parm, final ValueInterface v) throws ExprException {
        try {
            final String s = (String) parm[0];
            // A null or empty list cannot contain anything, so the result is false without looking
            // at the other arguments.
            if (s == null || s.length() == 0) {
                return false;
            }
            // loop through list arguments
            int startFrom = 0;
            // Each comma closes one item. The text after the last comma has no comma to find and
            // is checked after the loop.
            int i = s.indexOf(',', startFrom);
            while (i >= 0) {
                final String s2 = s.substring(startFrom, i).trim();
                // loop through parameters
                for (int h = 1; h < parm.length; h++) {
                    final Object p = parm[h];
                    if (p instanceof Double) {
                        // Numeric arguments compare by value after the item is parsed, so "2.0"
                        // matches 2. An item that is not a number does not match this argument.
                        final double d1;
                        try {
                            d1 = Double.parseDouble(s2);
                        } catch (final NumberFormatException e) {
                            // A non-numeric item skips only this Double argument; the same item is
                            // still compared with the arguments that follow.
                            continue;
                        }
                        final double d2 = (Double) parm[h];
                        if (d1 == d2) {
                            return true;
                        }
                    } else {
                        final String s3 = (String) p;
                        if (s3.trim().equalsIgnoreCase(s2)) {
                            return true;
                        }
                    }
                }
                // get next i
                startFrom = i + 1;
                // Continues the search just past the comma, so adjacent commas produce an empty
                // item.
                i = s.indexOf(',', startFrom);
            }
            // check last
            final String s2 = s.substring(startFrom).trim();
            // loop through parameters
            for (int h = 1; h < parm.length; h++) {
                final Object p = parm[h];
                if (p instanceof Double) {
                    // Unlike inside the loop, a parse failure here is not caught locally. It
                    // reaches the outer catch and the whole call returns false.
                    final double d1 = Double.parseDouble(s2);
                    final double d2 = (Double) parm[h];
                    if (d1 == d2) {
                        return true;
                    }
                } else {
                    final String s3 = (String) p;
                    if (s3.trim().equalsIgnoreCase(s2)) {
                        return true;
                    }
                }
            }

        } catch (final Exception e) {
            return false;
        }
        // if no match, then false
        return false;
    }
}
