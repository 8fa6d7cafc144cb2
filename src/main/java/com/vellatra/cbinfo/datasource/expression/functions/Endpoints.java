/*
 * Expression function that returns an EndpointsIterator over an optional filter expression. Any
 * exception raised while building the iterator is handed to throwException.
 */
package com.vellatra.cbinfo.datasource.expression.functions;

import com.vellatra.cbinfo.datasource.iterators.EndpointsIterator;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;

public class Endpoints extends AbstractDatasourceFunction {

    public Endpoints() {
        super("Endpoints");
    }

    @Override
    public Object evaluateUserdefined(Object[] parm, ValueInterface v) throws ExprException {
        validate(parm, 0, "[filter]");
        try {
            // With no argument the filter is the expression true.
            String filter = "true";

            if (parm != null && parm.length > 0) {
                filter = (String) parm[0];
            }

            return new EndpointsIterator(filter);
        } catch (Exception e) {
            return throwException(null, e);
        }
    }

}
