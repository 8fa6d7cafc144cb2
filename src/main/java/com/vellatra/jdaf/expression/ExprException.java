package com.vellatra.jdaf.expression;

/**
 * Error raised while parsing or evaluating an expression. The code tells the phase: 1 for setup
 * errors (function registration), 2 for parse errors, 3 for evaluation errors; 0 when none is
 * given.
 */
public class ExprException extends Exception
{
    private int errorCode= 0;
    private String expression= null;

    public ExprException( String msg)
    {
        super( msg);
    }
    public ExprException( int errorCode, String msg)
    {
        super( msg);
        this.errorCode= errorCode;
    }
    public ExprException( String msg, Throwable cause)
    {
        super( msg, cause);
        // Keeps the code of a wrapped expression error, as Expression.evaluateExpr rethrows.
        if( cause instanceof ExprException)
            this.errorCode= ( ( ExprException)cause).getErrorType();
    }
    public ExprException( int errorCode, String msg, Throwable cause)
    {
        super( msg, cause);
        this.errorCode= errorCode;
    }

    public int getErrorType()
    {
        return errorCode;
    }

    /**
     * The text of the expression that failed, or null when it is not known.
     */
    public String getExpression()
    {
        if( expression == null && getCause() instanceof ExprException)
            return ( ( ExprException)getCause()).getExpression();
        return expression;
    }

    void setExpression( String expression)
    {
        this.expression= expression;
    }
}
