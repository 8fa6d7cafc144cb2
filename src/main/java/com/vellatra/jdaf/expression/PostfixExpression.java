package com.vellatra.jdaf.expression;

import java.util.Vector;

/**
 * A parsed expression in postfix order, evaluated on a stack. Operands (literals and variables)
 * are pushed; an operator or function pops its operands and pushes its result. IF-THEN-ELSE
 * evaluates only the branch taken. With short-circuit evaluation, the right side of AND is skipped
 * when the left is false, and of OR when the left is true; without it both sides are evaluated.
 * <p>
 * In safe mode each evaluation resolves variable names anew, on its own copies of the variables,
 * so an expression can be evaluated with value sets of different layout and from several threads
 * at once. Without it a variable keeps the index it first resolved to until clearValueIndex is
 * called. Both defaults are static and are copied into each expression when it is built.
 */
public class PostfixExpression
{
    private static boolean safeModeDefault= false;
    private static boolean shortCircuitDefault= false;

    protected Vector<Symbol> symbols= new Vector<Symbol>();
    protected OperatorEvaluatorInterface oprEvaluator= new OperatorEvaluator();
    protected boolean safeMode= safeModeDefault;
    protected boolean shortCircuit= shortCircuitDefault;
    /**
     * The source text, which evaluation errors report through ExprException.getExpression().
     */
    String expressionString= null;

    /**
     * Jumps within the postfix list, added by PostfixBuilder for IF-THEN-ELSE, AND and OR.
     */
    static class Jump extends Symbol
    {
        static final int ALWAYS= 1001;
        static final int IF_FALSE= 1002;
        static final int AND_FALSE= 1003;
        static final int OR_TRUE= 1004;
        int target= -1;

        Jump( int kind)
        {
            super( kind);
        }
        public Symbol copy()
        {
            final Jump j= new Jump( symbolType);
            j.target= target;
            return j;
        }
    }

    /**
     * x IN (a, b, c): the number of list values is kept with the operator.
     */
    static class InOperator extends Symbol
    {
        final int count;

        InOperator( int count)
        {
            super( IN);
            this.count= count;
        }
        public Symbol copy()
        {
            return new InOperator( count);
        }
    }

    public static void setSafeMode( boolean safeMode)
    {
        safeModeDefault= safeMode;
    }

    public static void shortCircuitEvaluationDefault( boolean useShortCircuitEvaluation)
    {
        shortCircuitDefault= useShortCircuitEvaluation;
    }

    public void setOperatorEvaluator( OperatorEvaluatorInterface oprEvaluator)
    {
        this.oprEvaluator= oprEvaluator;
    }

    public boolean isShortCircuitEvaluation()
    {
        return shortCircuit;
    }

    public void useShortCircuitEvaluation( boolean useShortCircuitEvaluation)
    {
        this.shortCircuit= useShortCircuitEvaluation;
    }

    void add( Symbol s)
    {
        symbols.add( s);
    }

    int size()
    {
        return symbols.size();
    }

    Symbol get( int i)
    {
        return symbols.get( i);
    }

    public ValueSymbol evaluate()
        throws ExprException
    {
        return evaluate( null);
    }

    /**
     * Returns the result as a new Literal, so it can be read without the external values.
     */
    public ValueSymbol evaluate( ValueInterface values)
        throws ExprException
    {
        try
        {
            return run( values);
        }
        catch( ExprException e)
        {
            if( e.getExpression() == null) e.setExpression( expressionString);
            throw e;
        }
    }

    private ValueSymbol run( ValueInterface values)
        throws ExprException
    {
        final Vector<ValueSymbol> stack= new Vector<ValueSymbol>();
        int pc= 0;
        while( pc < symbols.size())
        {
            Symbol s= symbols.get( pc++);
            if( s.isValueSymbol())
            {
                if( safeMode && s.toValueSymbol().isVariable())
                {
                    s= s.copy();
                    s.toValueSymbol().clearValueIndex();
                }
                stack.add( s.toValueSymbol());
            }
            else if( s instanceof Jump)
            {
                final Jump j= ( Jump)s;
                switch( j.getType())
                {
                case Jump.ALWAYS:
                    pc= j.target;
                    break;
                case Jump.IF_FALSE:
                    final ValueSymbol cond= pop( stack);
                    if( cond.isNull( values) || !cond.getBooleanValue( values))
                        pc= j.target;
                    break;
                case Jump.AND_FALSE:
                case Jump.OR_TRUE:
                    if( shortCircuit)
                    {
                        final boolean b= peek( stack).getBooleanValue( values);
                        if( b == ( j.getType() == Jump.OR_TRUE))
                        {
                            stack.set( stack.size() - 1, new Literal( b));
                            pc= j.target;
                        }
                    }
                    break;
                }
            }
            else if( s instanceof InOperator)
            {
                final int n= ( ( InOperator)s).count;
                final Vector<ValueSymbol> list= popArgs( stack, n);
                final ValueSymbol a= pop( stack);
                boolean found= false;
                for( int i= 0; !found && i < n; i++)
                    found= a.compareTo( Symbol.EQ, list.get( i), values);
                stack.add( new Literal( found));
            }
            else if( s.isFunction())
            {
                final Function f= ( Function)s;
                final Vector<ValueSymbol> args= popArgs( stack, f.getArgCount());
                final Literal result= new Literal();
                f.evaluate( args, values, result);
                stack.add( result);
            }
            else if( s.getType() == Symbol.NOT || s.getType() == Symbol.NEGATE)
            {
                final ValueSymbol a= pop( stack);
                final Literal result= new Literal();
                oprEvaluator.operatorUnary( s.getType(), a, values, result);
                stack.add( result);
            }
            else
            {
                final ValueSymbol b= pop( stack);
                final ValueSymbol a= pop( stack);
                final Literal result= new Literal();
                oprEvaluator.operatorBinary( s.getType(), a, b, values, result);
                stack.add( result);
            }
        }
        if( stack.size() != 1)
            throw new ExprException( 3, "Error in expression: " + stack.size() + " values left after evaluation");
        final ValueSymbol result= stack.get( 0);
        if( result.isLiteral())
            return new Literal( result.toLiteral());
        return OperatorEvaluator.toLiteral( result, values);
    }

    private ValueSymbol pop( Vector<ValueSymbol> stack)
        throws ExprException
    {
        if( stack.isEmpty())
            throw new ExprException( 3, "Error in expression: operand missing");
        return stack.remove( stack.size() - 1);
    }

    private ValueSymbol peek( Vector<ValueSymbol> stack)
        throws ExprException
    {
        if( stack.isEmpty())
            throw new ExprException( 3, "Error in expression: operand missing");
        return stack.lastElement();
    }

    private Vector<ValueSymbol> popArgs( Vector<ValueSymbol> stack, int n)
        throws ExprException
    {
        if( stack.size() < n)
            throw new ExprException( 3, "Error in expression: operand missing");
        final Vector<ValueSymbol> args= new Vector<ValueSymbol>( stack.subList( stack.size() - n, stack.size()));
        stack.setSize( stack.size() - n);
        return args;
    }

    /**
     * Makes every variable look its name up again at the next evaluation.
     */
    public void clearValueIndex()
    {
        for( int i= 0; i < symbols.size(); i++)
        {
            final Symbol s= symbols.get( i);
            if( s.isValueSymbol())
            {
                try
                {
                    s.toValueSymbol().clearValueIndex();
                }
                catch( ExprException e)
                {
                }
            }
        }
    }

    /**
     * The variables of the expression, each name once, in order of appearance.
     */
    public Vector<Variable> getVariableNames()
    {
        final Vector<Variable> v= new Vector<Variable>();
        final Vector<String> names= new Vector<String>();
        for( int i= 0; i < symbols.size(); i++)
        {
            final Symbol s= symbols.get( i);
            if( s.isValueSymbol() && s.toValueSymbol().isVariable())
            {
                final Variable var= s.toValueSymbol().toVariable();
                if( !names.contains( var.getName().toLowerCase()))
                {
                    names.add( var.getName().toLowerCase());
                    v.add( var);
                }
            }
        }
        return v;
    }

    /**
     * Prints the postfix list to standard output, one symbol a line.
     */
    public void showExpr()
        throws ExprException
    {
        for( int i= 0; i < symbols.size(); i++)
        {
            final Symbol s= symbols.get( i);
            if( s.isValueSymbol() && s.toValueSymbol().isVariable())
                System.out.println( i + ": Variable " + s.toValueSymbol().toVariable().getName());
            else if( s instanceof Jump)
                System.out.println( i + ": Jump " + s.getType() + " to " + ( ( Jump)s).target);
            else
                System.out.println( i + ": " + s);
        }
    }
}
