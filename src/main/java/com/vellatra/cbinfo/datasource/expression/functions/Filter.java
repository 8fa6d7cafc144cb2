/*
 * Expression function that filters the rows of a dataset expression. The second argument is
 * compiled into a Predicate, and a FilterIterator applies it to the spatial iterator resolved from
 * the first argument.
 */
package com.vellatra.cbinfo.datasource.expression.functions;

import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.datasource.iterators.FilterIterator;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.Predicate;
import com.vellatra.jdaf.expression.ValueInterface;

public class Filter extends AbstractDatasourceFunction {

    /**
     * Creates a new instance of Filter
     */
    public Filter() {
        super("Filter");
    }

    @Override
    public Object evaluateUserdefined(Object[] parm, ValueInterface v) throws ExprException {
        validate(parm, 2, "dsexpr, filter");
        try {

            Iterator iter = getSpatialIterator(parm[0], v);
            String filter = (String) parm[1];

            // Any exception thrown while resolving the dataset or building the predicate is passed
            // to throwException.
            Predicate p = new Predicate(filter);
            Iterator newIter = new FilterIterator(iter, p);

            return newIter;
        } catch (Exception e) {
            return throwException(null, e);
        }
    }
}
