/*
 * Expression function that builds a MatchNoneIterator from two dataset expressions and a predicate
 * string. The predicate text is passed to the iterator as is. Both datasets are resolved with
 * getSpatialIterator against the same ValueInterface, and the arguments match those of Match.
 */
package com.vellatra.cbinfo.datasource.expression.functions;

import com.vellatra.cbinfo.datasource.interfaces.SpatialIterator;
import com.vellatra.cbinfo.datasource.iterators.MatchNoneIterator;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;

public class MatchNone extends AbstractDatasourceFunction {

    public MatchNone() {
        super("MatchNone");
    }

    @Override
    public Object evaluateUserdefined(Object[] parm, ValueInterface v) throws ExprException {
        validate(parm, 3, "dsexpr1, dsexpr2, predicateString");
        try {

            SpatialIterator sourceIter = getSpatialIterator(parm[0], v);
            SpatialIterator matchIter = getSpatialIterator(parm[1], v);
            String predStr = (String) parm[2];

            // The first dataset is the source and the second is the one matched against.
            SpatialIterator newIter = new MatchNoneIterator(sourceIter, matchIter, predStr);

            return newIter;
        } catch (Exception e) {
            return throwException(null, e);
        }
    }
}
