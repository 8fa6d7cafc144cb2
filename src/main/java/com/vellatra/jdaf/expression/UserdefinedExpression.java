package com.vellatra.jdaf.expression;

/**
 * Expression whose result is any object, as functions with a return type of their own yield it.
 */
public class UserdefinedExpression extends Expression
{
    public UserdefinedExpression( String expression)
        throws ExprException
    {
        super( expression, USER);
    }

    public synchronized Object evaluate( ValueInterface value)
        throws ExprException
    {
        return OperatorEvaluator.toObject( evaluateExpr( value), null);
    }

    public boolean isUserdefined()
    {
        return true;
    }
}
