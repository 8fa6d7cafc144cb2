package com.vellatra.jdaf.expression;

/**
 * Collects the symbols the Parser hands on, in postfix order, into a PostfixExpression.
 */
public class PostfixBuilder
{
    protected FunctionManager funcMan;
    protected PostfixExpression expr= new PostfixExpression();

    public PostfixBuilder( FunctionManager funcMan)
    {
        this.funcMan= funcMan;
    }

    public void addOperand( ValueSymbol s)
    {
        expr.add( s);
    }

    /**
     * A binary operator, or NOT or the unary minus.
     */
    public void addOperator( Symbol s)
    {
        expr.add( s);
    }

    /**
     * A function call after its argCount arguments. The function must be known to the manager.
     */
    public void addFunction( Function f, int argCount)
        throws ExprException
    {
        if( funcMan == null || funcMan.getFunctionIndex( f.getName()) < 0)
            throw new ExprException( 2, "Invalid function: " + f.getName());
        f.setArgCount( argCount);
        expr.add( f);
    }

    /**
     * IN after the tested value and its count list values.
     */
    public void addInList( int count)
    {
        expr.add( new PostfixExpression.InOperator( count));
    }

    /**
     * Adds a jump of the given PostfixExpression.Jump kind and returns its position, for
     * setJumpTarget.
     */
    public int addJump( int kind)
    {
        expr.add( new PostfixExpression.Jump( kind));
        return expr.size() - 1;
    }

    /**
     * Points the jump at position jumpPos to the next symbol to be added.
     */
    public void setJumpTarget( int jumpPos)
    {
        ( ( PostfixExpression.Jump)expr.get( jumpPos)).target= expr.size();
    }

    public PostfixExpression getExpr()
    {
        return expr;
    }
}
