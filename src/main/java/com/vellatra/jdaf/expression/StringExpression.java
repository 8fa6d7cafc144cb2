package com.vellatra.jdaf.expression;

import com.vellatra.jdaf.pcollection.Row;

/**
 * Expression whose result is read as text. A result of another type is converted: whole numbers
 * without decimals ("3"), other numbers as Java prints them ("123.45", whatever the locale),
 * booleans as "true" or "false", geometries as WKT. NULL gives null.
 */
public class StringExpression extends Expression
{
    public StringExpression( String expression)
        throws ExprException
    {
        super( expression, STRING);
    }

    public StringExpression( String expression, FunctionManager funcMan)
        throws ExprException
    {
        super( expression, STRING, funcMan);
    }

    public synchronized String evaluate( ValueInterface value)
        throws ExprException
    {
        return OperatorEvaluator.toStringValue( evaluateExpr( value), null);
    }

    public synchronized String evaluate()
        throws ExprException
    {
        return OperatorEvaluator.toStringValue( evaluateExpr(), null);
    }

    public synchronized String evaluate( Row row)
        throws ExprException
    {
        return OperatorEvaluator.toStringValue( evaluateExpr( row), null);
    }

    public boolean isStringExpression()
    {
        return true;
    }
}
