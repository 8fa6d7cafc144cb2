/*
 * Turns the result of a parsed expression into a java.sql.Timestamp. Each synchronized evaluate
 * overload gets the raw value symbol from evaluateExpr for a value set, for no values or for a
 * row, and toTimestamp then reads it.
 */
package com.vellatra.jdaf.expression;

import com.vellatra.jdaf.pcollection.Row;

import java.sql.Timestamp;

/**
 * Expression whose result is a point in time. NULL gives null.
 */
public class TimestampExpression extends Expression
{
    public TimestampExpression( String expression)
        throws ExprException
    {
        super( expression, TIMESTAMP);
    }

    public synchronized Timestamp evaluate( ValueInterface value)
        throws ExprException
    {
        return toTimestamp( evaluateExpr( value));
    }

    public synchronized Timestamp evaluate()
        throws ExprException
    {
        return toTimestamp( evaluateExpr());
    }

    public synchronized Timestamp evaluate( Row row)
        throws ExprException
    {
        return toTimestamp( evaluateExpr( row));
    }

    private Timestamp toTimestamp( ValueSymbol s)
        throws ExprException
    {
        // NULL is tested first, so it gives null instead of reaching getTimestampValue; the symbol
        // is read with no value set passed.
        if( s.isNull( null)) return null;
        return s.getTimestampValue( null);
    }

    public boolean isTimestampExpression()
    {
        return true;
    }
}
