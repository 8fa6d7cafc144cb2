/*
 * Turns the Lexer's symbols into postfix order with one method per precedence level. Each method
 * gets its operands from the next tighter level and emits the operator after them, so "a + b * c"
 * becomes a b c * +. The field sym holds the current lookahead symbol, and only next() moves it
 * on; null marks the end of input. OR, AND and IF also emit jump entries whose targets are set
 * once the code they skip has been emitted.
 */
package com.vellatra.jdaf.expression;

/**
 * Recursive descent parser. It reads the Lexer's symbols and hands them to a PostfixBuilder in
 * postfix order. From the loosest binding to the tightest:
 * <pre>
 *   user-defined binary operators (e.g. the geometry operators UNION, INTERSECTION)
 *   OR
 *   AND
 *   NOT
 *   = &lt;&gt; &lt; &lt;= &gt; &gt;= LIKE, and x IN (a, b, ...)
 *   + -
 *   * /
 *   unary - and +
 *   literal, variable, f(a, b, ...), ( ... ), IF c THEN a [ELSE b] ENDIF
 * </pre>
 * Binary operators of one level group from the left. Parse errors carry code 2.
 */
public class Parser
{
    protected Lexer lexer;
    protected Symbol sym= null;

    public Parser( Lexer lexer)
    {
        this.lexer= lexer;
    }

    /**
     * A predicate has the grammar of any expression; that it yields a boolean is checked when it
     * is evaluated.
     */
    public void parsePredicate( PostfixBuilder builder)
        throws ExprException
    {
        parseExpression( builder);
    }

    public void parseExpression( PostfixBuilder builder)
        throws ExprException
    {
        builder.getExpr().expressionString= lexer.expression();
        try
        {
            next();
            // Empty input gets its own message instead of "Value expected".
            if( sym == null)
                throw new ExprException( 2, "Empty expression");
            parseUserdefined( builder);
            // Symbols left over, as in "a b" or "a)", mean the input was more than one expression.
            if( sym != null)
                throw syntaxError( "Unexpected symbol");
        }
        catch( ExprException e)
        {
            // Only an error that has no expression text yet gets it here, so an error that already
            // carries one keeps it.
            if( e.getExpression() == null) e.setExpression( lexer.expression());
            throw e;
        }
    }

    protected void next()
        throws ExprException
    {
        // At the end sym becomes null, which type() maps to -1, so no symbol type matches it.
        sym= lexer.moreSymbols() ? lexer.nextSymbol() : null;
    }

    protected int type()
    {
        return sym == null ? -1 : sym.getType();
    }

    protected void expect( int type, String what)
        throws ExprException
    {
        // The symbol is used up only when it matches.
        if( type() != type)
            throw syntaxError( "'" + what + "' expected");
        next();
    }

    protected ExprException syntaxError( String msg)
    {
        if( sym == null)
            return new ExprException( 2, msg + " at end of expression: " + lexer.expression());
        return new ExprException( 2, msg + " at position " + lexer.lastPosition() + " ('" + lexer.lastString() + "'): "
            + lexer.expression());
    }

    protected void parseUserdefined( PostfixBuilder builder)
        throws ExprException
    {
        parseOr( builder);
        // The loop groups from the left: "a UNION b UNION c" gives a b UNION c UNION.
        while( sym != null && sym.isUserdefinedOperator())
        {
            final Symbol op= sym;
            next();
            parseOr( builder);
            builder.addOperator( op);
        }
    }

    protected void parseOr( PostfixBuilder builder)
        throws ExprException
    {
        parseAnd( builder);
        while( type() == Symbol.OR)
        {
            final Symbol op= sym;
            next();
            // The jump comes before the right operand, and its target is set after the operator.
            // "a OR b" gives a, jump(OR_TRUE), b, OR, with the jump pointing just past OR.
            final int jump= builder.addJump( PostfixExpression.Jump.OR_TRUE);
            parseAnd( builder);
            builder.addOperator( op);
            builder.setJumpTarget( jump);
        }
    }

    protected void parseAnd( PostfixBuilder builder)
        throws ExprException
    {
        parseNot( builder);
        while( type() == Symbol.AND)
        {
            final Symbol op= sym;
            next();
            final int jump= builder.addJump( PostfixExpression.Jump.AND_FALSE);
            parseNot( builder);
            builder.addOperator( op);
            builder.setJumpTarget( jump);
        }
    }

    protected void parseNot( PostfixBuilder builder)
        throws ExprException
    {
        // The recursion allows NOT NOT x. NOT takes a whole relation, so NOT a = b negates the
        // comparison.
        if( type() == Symbol.NOT)
        {
            final Symbol op= sym;
            next();
            parseNot( builder);
            builder.addOperator( op);
        }
        else
            parseRelation( builder);
    }

    protected void parseRelation( PostfixBuilder builder)
        throws ExprException
    {
        parseAdditive( builder);
        final int t= type();
        // The range test needs EQ through GE to be consecutive ids. Only one comparison is parsed:
        // in a = b = c the second '=' is left over and reported as a syntax error.
        if( ( t >= Symbol.EQ && t <= Symbol.GE) || t == Symbol.LIKE)
        {
            final Symbol op= sym;
            next();
            parseAdditive( builder);
            builder.addOperator( op);
        }
        else if( t == Symbol.IN)
        {
            next();
            expect( Symbol.LEFT_PAR, "(");
            int count= 0;
            while( true)
            {
                // Each list item can be a full expression. For x IN (1, 2, 3) the output is x 1 2
                // 3, followed by an in-list entry for 3 items.
                parseUserdefined( builder);
                count++;
                if( type() != Symbol.COMMA) break;
                next();
            }
            expect( Symbol.RIGHT_PAR, ")");
            builder.addInList( count);
        }
    }

    protected void parseAdditive( PostfixBuilder builder)
        throws ExprException
    {
        parseMultiplicative( builder);
        // The loop groups from the left: a - b - c gives a b - c -, that is (a - b) - c.
        while( type() == Symbol.PLUS || type() == Symbol.MINUS)
        {
            final Symbol op= sym;
            next();
            parseMultiplicative( builder);
            builder.addOperator( op);
        }
    }

    protected void parseMultiplicative( PostfixBuilder builder)
        throws ExprException
    {
        parseUnary( builder);
        while( type() == Symbol.MULT || type() == Symbol.DIV)
        {
            final Symbol op= sym;
            next();
            parseUnary( builder);
            builder.addOperator( op);
        }
    }

    protected void parseUnary( PostfixBuilder builder)
        throws ExprException
    {
        // "- - 5" gives 5 NEGATE NEGATE. Unary plus emits nothing.
        if( type() == Symbol.MINUS)
        {
            next();
            parseUnary( builder);
            builder.addOperator( new Symbol( Symbol.NEGATE));
        }
        else if( type() == Symbol.PLUS)
        {
            next();
            parseUnary( builder);
        }
        else
            parsePrimary( builder);
    }

    protected void parsePrimary( PostfixBuilder builder)
        throws ExprException
    {
        if( sym == null)
            throw syntaxError( "Value expected");
        if( sym.isValueSymbol())
        {
            builder.addOperand( sym.toValueSymbol());
            next();
        }
        else if( sym.isFunction())
        {
            final Function f= ( Function)sym;
            next();
            expect( Symbol.LEFT_PAR, "(");
            int count= 0;
            // "f()" gives a count of 0. "f(,)" fails with "Value expected".
            if( type() != Symbol.RIGHT_PAR)
            {
                while( true)
                {
                    parseUserdefined( builder);
                    count++;
                    if( type() != Symbol.COMMA) break;
                    next();
                }
            }
            expect( Symbol.RIGHT_PAR, ")");
            builder.addFunction( f, count);
        }
        else if( type() == Symbol.LEFT_PAR)
        {
            next();
            parseUserdefined( builder);
            expect( Symbol.RIGHT_PAR, ")");
        }
        else if( type() == Symbol.IF)
        {
            next();
            parseUserdefined( builder);
            expect( Symbol.THEN, "THEN");
            // The layout is: condition, IF_FALSE to else, then-branch, ALWAYS to end, else-branch,
            // end.
            final int toElse= builder.addJump( PostfixExpression.Jump.IF_FALSE);
            parseUserdefined( builder);
            final int toEnd= builder.addJump( PostfixExpression.Jump.ALWAYS);
            // The target is set after the ALWAYS jump is added, so a false condition lands at the
            // start of the else branch and skips that jump.
            builder.setJumpTarget( toElse);
            if( type() == Symbol.ELSE)
            {
                next();
                parseUserdefined( builder);
            }
            else
                builder.addOperand( new Literal());
            builder.setJumpTarget( toEnd);
            expect( Symbol.ENDIF, "ENDIF");
        }
        else
            throw syntaxError( "Value expected");
    }
}
