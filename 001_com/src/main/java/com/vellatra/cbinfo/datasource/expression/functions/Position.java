/*
 * Selects a range of rows from a spatial data-source expression by position. It converts the
 * 1-based first and last arguments to 0-based offsets for a SubsetIterator.
 */
package com.vellatra.cbinfo.datasource.expression.functions;

import com.vellatra.cbinfo.datasource.interfaces.SpatialIterator;
import com.vellatra.cbinfo.datasource.iterators.SubsetIterator;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;

public class Position extends AbstractDatasourceFunction
{
    public Position() {super("Position");}
    public Object evaluateUserdefined(Object parm[], ValueInterface v) throws ExprException
    {
        validate(parm, 3, "dsexpr, first, last");
        try
        {
            SpatialIterator sourceIter  = getSpatialIterator(parm[0], v);
            double first                = ((Double)parm[1]).doubleValue();
            // Both bounds arrive as Doubles and are cut to long before the shift, so Position(ds,
            // 1, 10) passes offsets 0 and 9, and a bound of 2.7 becomes 2 and then offset 1.
            double last                 = ((Double)parm[2]).doubleValue();

            //----- Create (positions are 1-based)
            SubsetIterator  newIter = new SubsetIterator(sourceIter, (long)first-1, (long)last-1);
            return newIter;
        }
        catch (Exception e) {return throwException(null, e);}
    }
}
