package com.vellatra.jdaf.expression;

/**
 * Computes the operators of a postfix expression. Each method reads its operands with the
 * external values and stores the result in resultLiteral. An expression type with operators of
 * its own (geometry, datasource) hands in an evaluator that overrides operatorBinaryUSERDEFINED.
 */
public interface OperatorEvaluatorInterface
{
    public void operatorBinary( int operatorId, ValueSymbol a, ValueSymbol b, ValueInterface externalValues, Literal resultLiteral)
        throws ExprException;
    public void operatorUnary( int operatorId, ValueSymbol a, ValueInterface externalValues, Literal resultLiteral)
        throws ExprException;
    public void operatorBinaryUSERDEFINED( int operatorId, ValueSymbol a, ValueSymbol b, ValueInterface externalValues, Literal resultLiteral)
        throws ExprException;
}
