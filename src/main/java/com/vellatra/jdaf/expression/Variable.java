/*
 * Resolves a named variable against the value set of the current record. Every type test and
 * getter first calls getIndexForName, which asks the ValueInterface for the name's index once and
 * caches it in variableIdx. It then delegates to the ValueInterface with that index. The cache is
 * kept across calls and is not tied to any one ValueInterface, so clearValueIndex must run before
 * evaluating against a value set that places the name at another index. A null ValueInterface or
 * an unknown name raises an ExprException with code 3.
 */
package com.vellatra.jdaf.expression;

import com.vividsolutions.jts.geom.Geometry;

import java.sql.Timestamp;

/*******************************************************************************
 * The Variable class resolves the value of a variable from a value set, passed to it as a ValueInterface object.
 ******************************************************************************/

class Variable extends ValueSymbol {
    /**
     * Held trimmed, and never empty after the String constructor has run.
     */
    protected String name;
    /**
     * Cached position of the name in the ValueInterface. The value -1 means the name has not been
     * looked up yet.
     */
    protected int variableIdx;

    /**
     * Constructs a variable with the given name.
     *
     * @throws ExprException
     */
    public Variable(final String name) throws ExprException {
        super(VARIABLE);
        // Trimming runs before the length check, so a name made only of spaces is rejected as
        // empty; a null name throws NullPointerException here.
        this.name = name.trim();
        variableIdx = -1;
        if (this.name.length() <= 0) {
            throw evaluationException(
                    "Error in expression. Length of variablename is 0");
        }
    }

    /*****************************************************************
     * Copy constructor
     ****************************************************************/
    public Variable(final Variable v) {
        super(VARIABLE);
        name = v.name;
        // The cached index is copied as well, so a copy made after evaluation skips the lookup
        // until clearValueIndex is called on it.
        variableIdx = v.variableIdx;
    }

    /*****************************************************************
     * Returns an exact copy of this expression.
     ****************************************************************/
    @Override
    public Symbol copy() {
        return new Variable(this);
    }

    @Override
    public boolean isNull(final ValueInterface value) throws ExprException {
        getIndexForName(value);
        return value.isNull(variableIdx);
    }

    @Override
    public boolean isBoolean(final ValueInterface value) throws ExprException {
        getIndexForName(value);
        return value.isBoolean(variableIdx);
    }

    @Override
    public boolean isNumeric(final ValueInterface value) throws ExprException {
        getIndexForName(value);
        return value.isNumeric(variableIdx);
    }

    @Override
    public boolean isString(final ValueInterface value) throws ExprException {
        getIndexForName(value);
        return value.isString(variableIdx);
    }

    @Override
    public boolean isTimestamp(final ValueInterface value)
            throws ExprException {
        getIndexForName(value);
        return value.isTimestamp(variableIdx);
    }

    @Override
    public boolean isGeometry(final ValueInterface value) throws ExprException {
        getIndexForName(value);
        return value.isGeometry(variableIdx);
    }

    @Override
    public boolean isUserDefined(final ValueInterface value)
            throws ExprException {
        getIndexForName(value);
        return value.isUserDefined(variableIdx);
    }

    @Override
    public double getDoubleValue(final ValueInterface value)
            throws ExprException {
        getIndexForName(value);
        return value.getDoubleValue(variableIdx);
    }

    @Override
    public String getStringValue(final ValueInterface value)
            throws ExprException {
        getIndexForName(value);
        return value.getStringValue(variableIdx);
    }

    @Override
    public boolean getBooleanValue(final ValueInterface value)
            throws ExprException {
        getIndexForName(value);
        return value.getBooleanValue(variableIdx);
    }

    @Override
    public Timestamp getTimestampValue(final ValueInterface value)
            throws ExprException {
        getIndexForName(value);
        return value.getTimestampValue(variableIdx);
    }

    @Override
    public Geometry getGeometryValue(final ValueInterface value)
            throws ExprException {
        getIndexForName(value);
        return value.getGeometryValue(variableIdx);
    }

    @Override
    public Object getUserDefinedValue(final ValueInterface value)
            throws ExprException {
        getIndexForName(value);
        return value.getUserDefinedValue(variableIdx);
    }

    /**
     * Returns the name of the variable.
     */
    public String getName() {
        return name;
    }

    /*****************************************************************
     * Resets environment. Only meant to be called by Expression.clear().
     ****************************************************************/
    @Override
    public void clearValueIndex() {
        // Restores the not-yet-looked-up marker, so the next accessor call asks the ValueInterface
        // for the index again.
        variableIdx = -1;
    }

    /**
     * Call of isVariable() returns true.
     */
    @Override
    public boolean isVariable() {
        return true;
    }

    /**
     * Helping method to establish a reference to get the value of the variable from a ValueInterface.
     *
     * @throws ExprException
     */
    protected void getIndexForName(final ValueInterface value)
            throws ExprException {
        // The null check comes before the cache check, so a null ValueInterface fails even when
        // the index is already known.
        if (value == null) {
            throw evaluationException("Error in expression. Could not resolve variable " + name
                    + ". ValueInterface is null");
        }
        // Only the first call after construction or clearValueIndex reaches the lookup below;
        // later calls return here.
        if (variableIdx >= 0) {
            return;
        }
        // For example, if the value set holds the name at index 2, variableIdx becomes 2 and every
        // later accessor reads index 2 without another lookup.
        variableIdx = value.getValueIndex(name);
        // A negative answer means the name is unknown. The negative index stays in the field, so
        // the next call tries the lookup again instead of passing it on.
        if (variableIdx < 0) {
            throw evaluationException("Error in expression. No value for variable name: " + name);

        }
    }

    /*******************************************************************************
     * Creates an ExprException.
     ******************************************************************************/
    protected ExprException evaluationException(final String msg) {
        // Code 3 is the same code that AbstractFunction and ValueSymbol use for evaluation errors.
        return new ExprException(3, msg);
    }
}
