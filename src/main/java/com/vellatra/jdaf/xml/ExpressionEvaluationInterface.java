package com.vellatra.jdaf.xml;

import com.vellatra.jdaf.expression.Predicate;

/**
 * Evaluates the expressions of ignore="..." attributes in the documents DocumentCache reads; a
 * node whose expression is true is removed.
 */
public interface ExpressionEvaluationInterface {

	public boolean evaluate(Predicate expr) throws Exception;
}
