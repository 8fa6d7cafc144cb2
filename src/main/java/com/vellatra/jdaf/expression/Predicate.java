package com.vellatra.jdaf.expression;

import com.vellatra.jdaf.pcollection.Row;

/**
 * Expression whose result is a boolean, such as a page condition or a datasource filter.
 */
public class Predicate extends Expression
{
    public Predicate( String expression)
        throws ExprException
    {
        super( expression, PRED);
    }

    /**
     * A NULL result counts as false; a result that is not a boolean is an error.
     */
    public synchronized boolean evaluate( ValueInterface value)
        throws ExprException
    {
        return toBoolean( evaluateExpr( value));
    }

    public synchronized boolean evaluate()
        throws ExprException
    {
        return toBoolean( evaluateExpr());
    }

    public synchronized boolean evaluate( Row row)
        throws ExprException
    {
        return toBoolean( evaluateExpr( row));
    }

    /**
     * Like evaluate, but a NULL result gives null.
     */
    public synchronized Boolean evaluateWithNull( ValueInterface value)
        throws ExprException
    {
        final ValueSymbol s= evaluateExpr( value);
        if( s.isNull( null)) return null;
        return Boolean.valueOf( s.getBooleanValue( null));
    }

    /**
     * True when the predicate reads no variable and is true, as "1 = 1" is.
     */
    public boolean isTautologi()
    {
        return isConstant( true);
    }

    /**
     * True when the predicate reads no variable and is false or NULL, as "1 = 2" is.
     */
    public boolean isContradiction()
    {
        return isConstant( false);
    }

    private boolean isConstant( boolean b)
    {
        if( !getVariableNames().isEmpty()) return false;
        try
        {
            return evaluate() == b;
        }
        catch( ExprException e)
        {
            return false;
        }
    }

    private boolean toBoolean( ValueSymbol s)
        throws ExprException
    {
        if( s.isNull( null)) return false;
        return s.getBooleanValue( null);
    }

    public boolean isPredicate()
    {
        return true;
    }
}
