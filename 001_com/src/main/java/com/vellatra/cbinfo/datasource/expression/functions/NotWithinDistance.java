/*
 * Builds a WithinDistanceIterator from two spatial data-source expressions and a numeric distance,
 * with the flag set to true. The result is returned as a spatial iterator.
 */
package com.vellatra.cbinfo.datasource.expression.functions;

import com.vellatra.cbinfo.datasource.interfaces.SpatialIterator;
import com.vellatra.cbinfo.datasource.iterators.WithinDistanceIterator;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;

public class NotWithinDistance extends AbstractDatasourceFunction
{
    public NotWithinDistance() {super("NotWithinDistance");}
    public Object evaluateUserdefined(Object parm[], ValueInterface v) throws ExprException
    {
        validate(parm, 3, "dsexpr2, dsexpr2, distance");
        try
        {
            SpatialIterator iter1       = getSpatialIterator(parm[0], v);
            SpatialIterator iter2       = getSpatialIterator(parm[1], v);
            // The distance must arrive as a Double; any other type causes a ClassCastException,
            // which is routed through throwException.
            double          distance    = ((Double)parm[2]).doubleValue();

            SpatialIterator newIter = new WithinDistanceIterator(iter1, iter2, distance, true);
            return newIter;
        }
        catch (Exception e) {return throwException(null, e);}
    }
}
