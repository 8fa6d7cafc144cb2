package com.vellatra.jdaf.expression;

/**
 * A token of an expression, as the Lexer returns it and as the postfix form holds it. The type is
 * the id the Lexer's symbol table gives: 101 and 102 for the parentheses, 200 for the comma, 501
 * to 503 for OR, AND and NOT, 601 to 608 for the relational operators (=, <>, <, <=, >, >=, IN,
 * LIKE), 701 to 704 for + - * /, 801 to 804 for IF, THEN, ELSE and ENDIF, 901 for a literal and
 * 902 for a variable. Any other id of a plain Symbol is a user-defined binary operator.
 */
public class Symbol
{
    static final int LEFT_PAR= 101;
    static final int RIGHT_PAR= 102;
    static final int COMMA= 200;
    static final int OR= 501;
    static final int AND= 502;
    static final int NOT= 503;
    static final int EQ= 601;
    static final int NE= 602;
    static final int LT= 603;
    static final int LE= 604;
    static final int GT= 605;
    static final int GE= 606;
    static final int IN= 607;
    static final int LIKE= 608;
    static final int PLUS= 701;
    static final int MINUS= 702;
    static final int MULT= 703;
    static final int DIV= 704;
    /**
     * Unary minus. The Lexer never returns it; the Parser makes it from a leading '-'.
     */
    static final int NEGATE= 705;
    static final int IF= 801;
    static final int THEN= 802;
    static final int ELSE= 803;
    static final int ENDIF= 804;
    static final int LITERAL= 901;
    static final int VARIABLE= 902;
    static final int FUNCTION= 906;

    protected int symbolType;

    public Symbol( int symbolType)
    {
        this.symbolType= symbolType;
    }

    public int getType()
    {
        return symbolType;
    }

    /**
     * Returns a copy that can be evaluated apart from this one.
     */
    public Symbol copy()
    {
        return new Symbol( symbolType);
    }

    public boolean isValueSymbol()
    {
        return false;
    }

    public boolean isFunction()
    {
        return false;
    }

    /**
     * Unchecked cast; test isValueSymbol() first.
     */
    public ValueSymbol toValueSymbol()
    {
        return ( ValueSymbol)this;
    }

    /**
     * True for the ids of the built-in binary operators: OR, AND, the relational and the
     * arithmetic ones.
     */
    boolean isStandardBinaryOperator()
    {
        return symbolType == OR || symbolType == AND
            || ( symbolType >= EQ && symbolType <= LIKE)
            || ( symbolType >= PLUS && symbolType <= DIV);
    }

    /**
     * True for an id the Lexer did not build in (for example the geometry operators UNION and
     * INTERSECTION): such a symbol is read as a binary operator.
     */
    boolean isUserdefinedOperator()
    {
        if( isValueSymbol() || isFunction() || isStandardBinaryOperator()) return false;
        switch( symbolType)
        {
        case LEFT_PAR: case RIGHT_PAR: case COMMA: case NOT: case NEGATE:
        case IF: case THEN: case ELSE: case ENDIF:
            return false;
        default:
            return true;
        }
    }

    public String toString()
    {
        return "Symbol " + symbolType;
    }
}
