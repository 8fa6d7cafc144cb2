package com.vellatra.jdaf.expression;

import com.vellatra.jdaf.pcollection.Row;

/**
 * Expression whose result is a number. A text result is parsed as a number; NULL gives NaN from
 * evaluate and null from evaluateWithNull.
 */
public class NumExpression extends Expression
{
    public NumExpression( String expression)
        throws ExprException
    {
        super( expression, NUM);
    }

    public synchronized double evaluate( ValueInterface value)
        throws ExprException
    {
        return toDouble( evaluateExpr( value));
    }

    public synchronized double evaluate()
        throws ExprException
    {
        return toDouble( evaluateExpr());
    }

    public synchronized double evaluate( Row row)
        throws ExprException
    {
        return toDouble( evaluateExpr( row));
    }

    public synchronized Double evaluateWithNull( ValueInterface value)
        throws ExprException
    {
        final ValueSymbol s= evaluateExpr( value);
        // Checked here so that NULL gives null rather than a Double holding NaN.
        if( s.isNull( null)) return null;
        return Double.valueOf( toDouble( s));
    }

    private double toDouble( ValueSymbol s)
        throws ExprException
    {
        // NULL is checked first so it never reaches getDoubleValue.
        if( s.isNull( null)) return Double.NaN;
        try
        {
            return s.getDoubleValue( null);
        }
        catch( NumberFormatException e)
        {
            // A text result that does not parse, such as "abc", becomes an evaluation error (code
            // 3) that quotes the text.
            throw new ExprException( 3, "Numeric value expected: " + s.getStringValue( null));
        }
    }

    public boolean isNumExpression()
    {
        return true;
    }
}
