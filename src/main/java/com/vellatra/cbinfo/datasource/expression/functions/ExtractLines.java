/*
 * Expression function that wraps the spatial iterator resolved from its first argument in a
 * LineworkExtractorIterator, which can optionally drop duplicates. Any exception raised while
 * resolving the dataset or building the iterator is handed to throwException.
 */
package com.vellatra.cbinfo.datasource.expression.functions;

import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.datasource.iterators.LineworkExtractorIterator;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.global.StringUtil;

public class ExtractLines extends AbstractDatasourceFunction {

    /**
     * Creates a new instance of ExtractLines
     */
    public ExtractLines() {
        super("ExtractLines");
    }

    @Override
    public Object evaluateUserdefined(Object[] parm, ValueInterface v) throws ExprException {
        validate(parm, 2, "dsexpr, removedublicates");
        try {

            Iterator iter = getSpatialIterator(parm[0], v);

            // The second argument is read as text and parsed with StringUtil.booleanValue. If only
            // the dataset argument is present, duplicate removal stays off.
            boolean removeDub = (parm.length > 1 ? StringUtil.booleanValue((String)parm[1]) : false);

            Iterator newIter = new LineworkExtractorIterator(iter, removeDub);

            return newIter;
        } catch (Exception e) {
            return throwException(null, e);
        }
    }
}
