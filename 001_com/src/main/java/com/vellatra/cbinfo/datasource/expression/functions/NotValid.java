/*
 * Wraps one spatial data-source expression in a GeometryValidIterator with its flag set to true,
 * and returns the wrapper as the function result.
 */
package com.vellatra.cbinfo.datasource.expression.functions;

import com.vellatra.cbinfo.datasource.interfaces.SpatialIterator;
import com.vellatra.cbinfo.datasource.iterators.GeometryValidIterator;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;

public class NotValid extends AbstractDatasourceFunction
{
    public NotValid() {super("NotValid");}
    public Object evaluateUserdefined(Object parm[], ValueInterface v) throws ExprException
    {
        validate(parm, 1, "dsexpr");
        try
        {
            SpatialIterator iter = getSpatialIterator(parm[0], v);
            // The true flag is the only setting applied; the source iterator is passed on
            // unchanged.
            SpatialIterator newIter = new GeometryValidIterator(iter, true);
            return newIter;
        }
        catch (Exception e) {return throwException(null, e);}
    }
}
