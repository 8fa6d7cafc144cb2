/*
 * Offers an inner join of two spatial data-source expressions, with rows paired by a predicate
 * parsed from the third argument. Both expressions become spatial iterators that feed a
 * JoinByPredicateIterator.
 */
package com.vellatra.cbinfo.datasource.expression.functions;

import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.datasource.iterators.JoinByPredicateIterator;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.Predicate;
import com.vellatra.jdaf.expression.ValueInterface;

public class JoinInner extends AbstractDatasourceFunction
{
    public JoinInner() {super("JoinInner");}

    public Object evaluateUserdefined(Object parm[], ValueInterface v) throws ExprException
    {
        validate(parm, 3, "dsexpr1, dsexpr2, filter");
        try
        {
            Iterator iter1 = getSpatialIterator(parm[0], v);
            Iterator iter2 = getSpatialIterator(parm[1], v);
            String  joinPredicateStr = (String)parm[2];
            Predicate joinPredicate = new Predicate(joinPredicateStr);

            // The false flag is the only difference from JoinOuter, which passes true for the same
            // three inputs.
            JoinByPredicateIterator newIter = new JoinByPredicateIterator(iter1, iter2, joinPredicate, false);
            return newIter;
        }
        catch (Exception e) {return throwException(null, e);}
    }
}
