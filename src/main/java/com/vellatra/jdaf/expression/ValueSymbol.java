package com.vellatra.jdaf.expression;

import com.vellatra.jdaf.global.DoubleFormat;
import com.vividsolutions.jts.geom.Geometry;

import java.sql.Timestamp;
import java.util.regex.Pattern;

/**
 * Base for symbols that produce a value from a ValueInterface. Every type query takes that
 * interface, so the kind of value is decided at evaluation time and is not fixed by the symbol.
 */
public abstract class ValueSymbol extends Symbol {
    public ValueSymbol(final int symboltype) {
        super(symboltype);
    }

    /***************************************************************
     * Returns whether the expression's value in the current
     * Record is NULL.
     ***************************************************************/
    public abstract boolean isNull(ValueInterface value) throws ExprException;

    /***************************************************************
     * Returns whether the expression in the current record
     * yields a numerical result.
     ***************************************************************/
    public abstract boolean isNumeric(ValueInterface value) throws ExprException;

    /***************************************************************
     * Returns whether the expression in the current record
     * yields a string result.
     ***************************************************************/
    public abstract boolean isString(ValueInterface value) throws ExprException;

    /***************************************************************
     * Returns whether the expression in the current record
     * yields a boolean result.
     ***************************************************************/
    public abstract boolean isBoolean(ValueInterface value) throws ExprException;

    /***************************************************************
     * Returns whether the expression in the current record
     * yields a Timestamp result.
     ***************************************************************/
    public abstract boolean isTimestamp(ValueInterface value)
            throws ExprException;

    /***************************************************************
     * Returns whether the expression in the current record
     * yields a Geometry result.
     ***************************************************************/
    public abstract boolean isGeometry(ValueInterface value)
            throws ExprException;

    /***************************************************************
     * Returns whether the expression in the current record
     * yields a user defined result.
     ***************************************************************/
    public abstract boolean isUserDefined(ValueInterface value)
            throws ExprException;

    /***************************************************************
     * Returns the result of the expression in the current record
     * as a double value. If the expression does not yield a number
     * an error condition will be thrown.
     ***************************************************************/
    public abstract double getDoubleValue(ValueInterface value)
            throws ExprException;

    /***************************************************************
     * Returns the result of the expression in the current record
     * as a string value. If the expression does not yield a string
     * an error condition will be thrown.
     ***************************************************************/
    public abstract String getStringValue(ValueInterface value)
            throws ExprException;

    /***************************************************************
     * Returns the result of the expression in the current record
     * as a bool value. If the expression does not yield a boolean
     * an error condition will be thrown.
     ***************************************************************/
    public abstract boolean getBooleanValue(ValueInterface value)
            throws ExprException;

    /**
     * Returns the result of the expression in the current record
     * as a timestamp. If the expression does not yield a Timestamp object an error condition will be thrown.
     *
     * @throws ExprException
     */
    public abstract Timestamp getTimestampValue(ValueInterface value)
            throws ExprException;

    /**
     * Returns the result of the expression in the current record as a Geometry object. If the expression does not yield a Geometry object an error condition will be thrown.
     *
     * @throws ExprException
     */
    public abstract Geometry getGeometryValue(ValueInterface value)
            throws ExprException;

    /**
     * Returns the result of the expression in the current record as a user defined object. If the expression does not yield a user defined object an error condition will be thrown.
     *
     * @throws ExprException
     */
    public abstract Object getUserDefinedValue(ValueInterface value)
            throws ExprException;

    public boolean isVariable() {
        return false;
    }

    public boolean isLiteral() {
        return false;
    }

    @Override
    public boolean isValueSymbol() {
        return true;
    }

    /**
     * This cast is unchecked. Calling it on a symbol that is not a Variable throws
     * ClassCastException, so check isVariable() first.
     */
    public Variable toVariable() {
        return (Variable) this;
    }

    /**
     * This cast is unchecked. Calling it on a symbol that is not a Literal throws
     * ClassCastException, so check isLiteral() first.
     */
    public Literal toLiteral() {
        return (Literal) this;
    }

    /**
     * Compares this expression with another value expression. Returns true if the relation denoted by Operator is true for both expressions. Otherwise false is returned.
     *
     * @throws ExprException
     */
    public boolean compareTo(final int Operator, final ValueSymbol s,
            final ValueInterface value) throws ExprException {
        // Code 608 goes to the LIKE match, and the other listed codes test the sign of
        // compareTo(s, value). Any other code yields false instead of raising an error.
        switch (Operator) {
        case EQ:
            return compareTo(s, value) == 0;
        case NE:
            return compareTo(s, value) != 0;
        case LT:
            return compareTo(s, value) < 0;
        case LE:
            return compareTo(s, value) <= 0;
        case GT:
            return compareTo(s, value) > 0;
        case GE:
            return compareTo(s, value) >= 0;
        case LIKE:
            return like(s, value);
        default:
            return false;
        }
    }

    /******************************************************************************
     * Compares this expression with another expression, most usefully a literal
     * expression and returns -1, 0 or +1 depending on an ordering of the
     * objects. Result -1 means, that this expression is smaller then the other
     * expression, result +1 means, that this expression is greater then
     * the other one, a 0 result means, that both expressions are equal. Results will
     * only make sense, if both compared expressions yield same kind of values.
     *****************************************************************************/
    public int compareTo(final ValueSymbol s, final ValueInterface value)
            throws ExprException {
        // First compare if either expression is NULL
        final boolean aIsNull = isNull(value);
        // NULL sorts before every non-NULL value, and two NULLs compare equal, so code 601 is true
        // for NULL against NULL.
        final boolean bIsNull = s.isNull(value);
        if (aIsNull && bIsNull) {
            return 0;
        } else if (aIsNull && !bIsNull) {
            return -1;
        } else if (!aIsNull && bIsNull) {
            return +1;
        }

        // Both expressions are not NULL
        // Compare boolean values
        if (this.isBoolean(value)) {
            // Only this side's type is tested. The other side's getter is called directly, so s
            // must yield the same kind of value or its getter raises an error. false orders before
            // true.
            final boolean b1 = getBooleanValue(value);
            final boolean b2 = s.getBooleanValue(value);
            if (b1 == b2) {
                return 0;
            } else if (!b1) {
                return -1;
            } else {
                return 1;
            }
        }

        // Compare string values
        if (this.isString(value)) {
            // A null string counts as "", so it equals an empty string. The order ignores case,
            // and the result is the signed difference, not only -1, 0 or +1.
            String s1 = getStringValue(value);
            String s2 = s.getStringValue(value);
            if (s1 == null) {
                s1 = "";
            }
            if (s2 == null) {
                s2 = "";
            }
            return s1.compareToIgnoreCase(s2);
        }

        // Compare Timestamp values
        if (this.isTimestamp(value)) {
            // A null Timestamp becomes the earliest possible instant. It sorts before every
            // non-null timestamp and equals another null.
            Timestamp t1 = getTimestampValue(value);
            Timestamp t2 = s.getTimestampValue(value);
            if (t1 == null) {
                t1 = new Timestamp(Long.MIN_VALUE);
            }
            if (t2 == null) {
                t2 = new Timestamp(Long.MIN_VALUE);
            }
            return t1.compareTo(t2);
        }

        // Compare numerical values
        if (this.isNumeric(value)) {
            // The sign of the difference decides the result: 2.5 against 4.0 gives -1.5, hence -1.
            final double d1 = getDoubleValue(value);
            final double d2 = s.getDoubleValue(value);
            final double diff = d1 - d2;
            if (diff < 0.0) {
                return -1;
            } else if (diff > 0.0) {
                return +1;
            } else {
                return 0;
            }
        }

        // Compare user defined values
        final Object o = getUserDefinedValue(value);
        // This is reached when no other kind matched, which includes geometry values. The value
        // must implement Comparable, otherwise the cast throws ClassCastException.
        final Comparable comp = (Comparable) o;
        return comp.compareTo(s.getUserDefinedValue(value));
    }

    /***************************************************************
     * LIKE compare with another ValueSymbol.
     ***************************************************************/
    private boolean like(final ValueSymbol s, final ValueInterface value)
            throws ExprException {
        // NULL on either side never matches, not even NULL against NULL.
        if (isNull(value) || s.isNull(value)) {
            return false;
        } else if (isString(value) && s.isString(value)) {
            // Both sides are lowercased, so the match ignores case.
            String s1 = getStringValue(value).toLowerCase();
            String s2 = s.getStringValue(value).toLowerCase();

            // Quote the literal text and replace wildcards
            // Quote everything, then turn '*' and '%' into '.*'
            s2 = Pattern.quote(s2).replace("*", "\\E.*\\Q")
                    .replace("%", "\\E.*\\Q");
            // matches() needs the whole string to match. "ab%" matches "abc"
            // but not "xabc". "a.b" matches only a literal dot.
            return s1.matches(s2);
        } else {
            // If a side is neither NULL nor a string, this raises an error instead of returning
            // false.
            throw new ExprException(3,
                    "String expression expected: ");
        }
    }

    /*****************************************************************
     * Returns a String representation of the expression.
     ****************************************************************/
    @Override
    public String toString() {
        try {
            // toString passes a null ValueInterface, so only symbols that need no value set can
            // print their value. Any ExprException, such as the one a Variable raises for null,
            // gives "".
            if (isNumeric(null)) {
                return super.toString() + ": "
                        + DoubleFormat.format(getDoubleValue(null));
            } else if (isString(null)) {
                return super.toString() + ": " + getStringValue(null);
            } else if (isBoolean(null)) {
                return super.toString() + ": " + getBooleanValue(null);
            } else if (isTimestamp(null)) {
                return super.toString() + ": " + getTimestampValue(null);
            } else if (isGeometry(null)) {
                return super.toString() + ": " + getGeometryValue(null);
            } else {
                // Values of other kinds, such as user-defined ones, are printed through the string
                // getter.
                return super.toString() + ": " + getStringValue(null);
            }
        } catch (final ExprException e) {
            return "";
        }
    }

    /***************************************************************
     * Resets environment. Only meant to be called by Expression.clear().
     ***************************************************************/
    public abstract void clearValueIndex() throws ExprException;
}
