/*
 * Tests that the column named by the second argument exists in v and that its string value equals
 * the first argument, ignoring case.
 */
package com.vellatra.jdaf.expression.functions;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;

public class IsDefinedAndEquals  extends AbstractFunction {

    public static final String ISDEFINEDANDEQUALS = "isdefinedandequals";

    @Override
    public String getName() {
        return ISDEFINEDANDEQUALS;
    }

    @Override
    public String getReturnType() {
        return "boolean";
    }

    @Override
    public boolean evaluateBoolean(Object[] parm, ValueInterface v) throws ExprException {
        // A wrong argument count yields false rather than an exception. A null column name would
        // fail on toString.
        if(parm.length != 2) return false;
        String columnName = parm[1].toString();
        int idx = v.getValueIndex(columnName);
        if(idx < 0) return false;

        // Now parm[0] must be found in v
        String value = parm[0] == null ? null : parm[0].toString();
        // Null handling: a null column matches only a null first argument, and a null first
        // argument never matches a non-null column.
        if(v.isNull(idx)) {
            return value == null;
        }
        if(value == null) {
            return v.isNull(idx);
        }
        String columnValue = v.getStringValue(idx);
        // Example: isdefinedandequals('Yes', 'flag') is true when flag holds 'YES'.
        return value.equalsIgnoreCase(columnValue);
    }
}
