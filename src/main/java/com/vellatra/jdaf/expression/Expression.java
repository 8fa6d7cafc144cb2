/*
 * Holds one parsed expression. A constructor tokenizes the text with a Lexer bound to a
 * FunctionManager, and a Parser fills a PostfixBuilder. The resulting postfix form is kept
 * together with the trimmed source text. Evaluation delegates to that postfix form and rewraps any
 * ExprException so its message quotes the failing expression. Subclasses report their kind through
 * the is* methods, which answer false here, and the to* methods downcast accordingly.
 */
package com.vellatra.jdaf.expression;

import com.vellatra.jdaf.pcollection.Row;

import java.util.Vector;

public abstract class Expression
{
    /**
     * Type codes passed to the constructors; parse sends PRED to predicate parsing and the other
     * five to general expression parsing.
     */
    public final static int PRED= 1;
    public final static int NUM= 2;
    public final static int STRING= 3;
    public final static int TIMESTAMP= 4;
    public final static int GEOMETRY= 5;
    public final static int USER= 6;

    private PostfixExpression postfixExpression;
    private String exprString;
    
    /**
     * Shared manager read by the two-argument constructor at construction time; while it is null,
     * each such construction builds a fresh FunctionManager with the built-in functions and does
     * not store it here.
     */
    protected static FunctionManager functionManager= null;
    
    /**
     * Parses nothing, so postfixExpression stays null until a subclass calls parse, and only the
     * short-circuit methods guard against that.
     */
    public Expression() throws ExprException
    {
    }
    public Expression( String expression, int type)
        throws ExprException
    {
        FunctionManager funcMan= functionManager;
        if( funcMan == null)
            funcMan= new FunctionManager();
    
        Lexer lexer= new Lexer( expression, funcMan);
        Parser parser= new Parser( lexer);
                
        OperatorEvaluatorInterface oprEvaluator= new OperatorEvaluator();
        parse( expression, type, parser, oprEvaluator, funcMan);
    }
    public Expression( String expression, int type, FunctionManager funcMan)
        throws ExprException
    {
        Lexer lexer= new Lexer( expression, funcMan);
        Parser parser= new Parser( lexer);
                
        OperatorEvaluatorInterface oprEvaluator= new OperatorEvaluator();
        parse( expression, type, parser, oprEvaluator, funcMan);
    }

    protected void parse( String expression, int type, Parser parser, OperatorEvaluatorInterface oprEvaluator, FunctionManager funcMan)
        throws ExprException
    {
        // The trimmed text is what evaluation error messages quote, e.g. " a + b " is kept as "a +
        // b".
        exprString= expression.trim();
        
        PostfixBuilder builder= new PostfixBuilder( funcMan);
        // A type code outside the six constants matches no case, so neither parser method runs and
        // the builder's result is taken as built.
        switch( type)
        {
        case PRED:
            parser.parsePredicate( builder);
            break;
        case STRING:
        case NUM:
        case TIMESTAMP:
        case GEOMETRY:
        case USER:
            parser.parseExpression( builder);
            break;  
        }
        postfixExpression= builder.getExpr();
        postfixExpression.setOperatorEvaluator( oprEvaluator);
    }
    
    public ValueSymbol evaluateExpr()
    		throws ExprException
    {
        try
        {
            return postfixExpression.evaluate();
        } 
    	catch( ExprException ee)
        {
            // Keeps the original as the cause; a failure with message m on "a + b" is rethrown as
            // "m (EXPR: a + b)".
            throw new ExprException( ee.getMessage() + " (EXPR: " + exprString + ")", ee);
        }
    }
    
    public ValueSymbol evaluateExpr( ValueInterface externalValues)
    		throws ExprException
    {
        try
        {
            return postfixExpression.evaluate( externalValues);
        }
        catch( ExprException ee)
        {
            throw new ExprException( ee.getMessage() + " (EXPR: " + exprString + ")", ee);
        }
    }
    
    protected ValueSymbol evaluateExpr( Row row) throws ExprException
    {
    	try
        {
            // The Row reaches the postfix form through a RowAdapter built anew on each call.
            return postfixExpression.evaluate( new RowAdapter( row));
        }
        catch( ExprException ee)
        {
            throw new ExprException( ee.getMessage() + " (EXPR: " + exprString + ")", ee);
        }
    }
    
    /**
     * Synchronized on this Expression, while the evaluate methods are not.
     */
    public synchronized void clearValueIndex()
    {
        postfixExpression.clearValueIndex();
    }
    public void showExpr()
    {
        try
        {
            // An ExprException from printing is swallowed without output.
            postfixExpression.showExpr();
        }
        catch( ExprException ee)
        {
        }
    }
    public String getExpressionString()
    {
        return exprString;
    }
    public Vector<Variable> getVariableNames()
    {
        return postfixExpression.getVariableNames();
    }
    public boolean isNumExpression()
    {
        return false;
    }
    public boolean isStringExpression()
    {
        return false;
    }
    public boolean isPredicate()
    {
        return false;
    }
    public boolean isGeometryExpression()
    {
        return false;
    }
    public boolean isTimestampExpression()
    {
        return false;
    }
    public boolean isUserdefined()
    {	
    	return false;
    }

    /**
     * Plain downcast: calling it on an expression of another kind throws ClassCastException, so
     * check the matching is* method first.
     */
    public NumExpression toNumExpression()
    {
        return ( NumExpression)this;
    }
    public StringExpression toStringExpression()
    {
        return ( StringExpression)this;
    }
    public Predicate toPredicate()
    {
        return ( Predicate)this;
    }
    public GeometryExpression toGeometryExpression()
    {
        return ( GeometryExpression)this;
    }
    public TimestampExpression toTimestampExpression()
    {
        return ( TimestampExpression)this;
    }
    public UserdefinedExpression toUserdefinedExpression()
    {
        return ( UserdefinedExpression)this;
    }
    
    public static FunctionManager getFunctionManager()
    {
        return functionManager;
    }
    /**
     * Affects only expressions constructed afterwards through the two-argument constructor.
     */
    public static void setFunctionManager( FunctionManager functionManager)
    {
        Expression.functionManager= functionManager;
    } 
    
    
    public boolean isShortCircuitEvaluation()
    {
        // Reports false when no postfix form has been parsed.
        return postfixExpression != null ? postfixExpression.isShortCircuitEvaluation() : false;
    }
    public void useShortCircuitEvaluation( boolean useShortCircuitEvaluation)
    {
        // Ignored before parsing.
        if( postfixExpression != null)
            postfixExpression.useShortCircuitEvaluation( useShortCircuitEvaluation);
    }
}
