/*
 * Inner join of two dataset expressions. Both are resolved to spatial iterators, the third
 * argument is compiled into a Predicate, and a JoinByPredicateIterator pairs the rows that satisfy
 * it.
 */
package com.vellatra.cbinfo.datasource.expression.functions;

import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.datasource.iterators.JoinByPredicateIterator;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.Predicate;
import com.vellatra.jdaf.expression.ValueInterface;

public class JoinInner  extends AbstractDatasourceFunction {

    /**
     * Creates a new instance of JoinInner
     */
    public JoinInner() {
        super("JoinInner");
    }

    @Override
    public Object evaluateUserdefined(Object[] parm, ValueInterface v) throws ExprException {
        validate(parm, 3, "dsexpr1, dsexpr2, filter");
        try {

            Iterator iter1 = getSpatialIterator(parm[0], v);
            Iterator iter2 = getSpatialIterator(parm[1], v);
            String joinPredicateStr = (String) parm[2];

            Predicate joinPredicate = new Predicate(joinPredicateStr);
            // The false flag selects the inner variant; JoinOuter builds the same iterator with
            // true.
            JoinByPredicateIterator newIter = new JoinByPredicateIterator(iter1, iter2, joinPredicate, false);

            return newIter;
        } catch (Exception e) {
            return throwException(null, e);
        }
    }
}
