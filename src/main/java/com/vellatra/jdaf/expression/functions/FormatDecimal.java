package com.vellatra.jdaf.expression.functions;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;

import java.text.DecimalFormat;

/**
 * Formats a number with a pattern. Usage: FormatDecimal("#.000", 123.456789) returns "123.457" (decimal separator per default locale). If no formatting is given, the function formats with system locale defaults. Globalization takes place, number format of db and expression is not saved anywhere.
 *
 * @see com.vellatra.jdaf.expression.functions.FunctionInterface
 */

public class FormatDecimal extends AbstractFunction {

    /**
     * Created once when the class is initialised, so its decimal separator follows the default
     * locale at that moment, not at call time. The pattern prints up to 25 fraction digits, with
     * no trailing zeros and no grouping: 123456.789 gives "123456,789" under da_DK.
     */
    private static final DecimalFormat decimalformat = new DecimalFormat("#.#########################");

    /**
     * Returns the name of the function.
     *
     * @return this function name.
     */
    @Override
    public String getName() {
        return "formatdecimal";
    }

    /**
     * In this example, a string is returned also; The method will throw an ExprException, if the return type is wrong; e.g. returning a double, when your method definder demanded, that you return a boolean value.
     */
    @Override
    public String getReturnType() {
        return "java.lang.String";
    }

    /**
     * Method to return a string value, derived from formatting of a number.
     */
    @Override
    public String evaluateString(final Object[] parm, final ValueInterface valueInterface) throws ExprException {
        if (parm == null) {
            throw super.evaluationException("Function FormatDecimal: 1 or 2 arguments expected");
        }
        // Variant 1: formatdecimal(formatstring, number)
        if (parm.length == 2 && parm[0] instanceof String) {
            // This branch is tested first. When both arguments are Strings it is taken, and then
            // fails on the second argument.
            final String formatstring = (String) parm[0];
            double dbl;
            if (parm[1] instanceof Double) {
                dbl = ((Double) parm[1]).doubleValue();
            } else if (parm[1] instanceof Float) {
                // Float is accepted here and in variant 2, but variant 3 accepts only Double.
                dbl = ((Float) parm[1]).floatValue();
            } else {
                throw super.evaluationException("Function FormatDecimal: second argument must be a number");
            }
            // A new format is built per call, so it follows the current default locale. An invalid
            // pattern makes the DecimalFormat constructor throw IllegalArgumentException, which is
            // not turned into an ExprException.
            return new DecimalFormat(formatstring).format(dbl);
        }
        // Variant 2: formatdecimal(number, formatstring)
        if (parm.length == 2 && parm[1] instanceof String) {
            final String formatstring = (String) parm[1];
            double dbl;
            if (parm[0] instanceof Double) {
                dbl = ((Double) parm[0]).doubleValue();
            } else if (parm[0] instanceof Float) {
                dbl = ((Float) parm[0]).floatValue();
            } else {
                throw super.evaluationException("Function FormatDecimal: first argument must be a number");
            }
            return new DecimalFormat(formatstring).format(dbl);
        }
        // Variant 3: formatdecimal(number)
        if (parm.length == 1) {
            if (parm[0] instanceof Double) {
                synchronized (decimalformat) {
                    return decimalformat.format((Double) parm[0]);
                }
            } else {
                throw super.evaluationException("Function FormatDecimal: argument must be a number");
            }
        }
        // not found
        throw super.evaluationException("Function FormatDecimal: 1 or 2 arguments expected");
    }

}
