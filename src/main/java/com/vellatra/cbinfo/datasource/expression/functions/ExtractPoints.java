/*
 * Expression function that wraps the spatial iterator resolved from its first argument in a
 * PointExtractorIterator, which can optionally drop duplicates. Any exception raised while
 * resolving the dataset or building the iterator is handed to throwException.
 */
package com.vellatra.cbinfo.datasource.expression.functions;

import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.datasource.iterators.PointExtractorIterator;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.global.StringUtil;

public class ExtractPoints extends AbstractDatasourceFunction {

    /**
     * Creates a new instance of ExtractPoints
     */
    public ExtractPoints() {
        super("ExtractPoints");
    }

    @Override
    public Object evaluateUserdefined(Object[] parm, ValueInterface v) throws ExprException {
        validate(parm, 1, "dsexpr, removedublicates");
        try {

            Iterator iter = getSpatialIterator(parm[0], v);

            // The second argument is optional and parsed with StringUtil.booleanValue. With only
            // the dataset expression given, duplicate removal is off.
            boolean  removeDub =  (parm.length > 1 ? StringUtil.booleanValue((String)parm[1]) : false);

            Iterator newIter = new PointExtractorIterator(iter, removeDub);

            return newIter;
        } catch (Exception e) {
            return throwException(null, e);
        }
    }
}
