/*
 * Expression function that builds a MatchIterator from two dataset expressions and a predicate
 * string. The predicate text is passed to the iterator as is, without being compiled here. Both
 * datasets are resolved with getSpatialIterator against the same ValueInterface.
 */
package com.vellatra.cbinfo.datasource.expression.functions;

import com.vellatra.cbinfo.datasource.interfaces.SpatialIterator;
import com.vellatra.cbinfo.datasource.iterators.MatchIterator;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;

public class Match extends AbstractDatasourceFunction {

    public Match() {
        super("Match");
    }

    @Override
    public Object evaluateUserdefined(Object[] parm, ValueInterface v) throws ExprException {
        validate(parm, 3, "dsexpr1, dsexpr2, predicateString");
        try {

            SpatialIterator sourceIter = getSpatialIterator(parm[0], v);
            SpatialIterator matchIter = getSpatialIterator(parm[1], v);
            String predStr = (String) parm[2];

            // The first dataset is the source and the second is the one matched against.
            SpatialIterator newIter = new MatchIterator(sourceIter, matchIter, predStr);

            return newIter;
        } catch (Exception e) {
            return throwException(null, e);
        }
    }
}
