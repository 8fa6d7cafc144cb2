/*
 * Wraps a spatial data-source expression in a RemoveEmptyRowsIterator, so the row filtering is
 * left to that iterator.
 */
package com.vellatra.cbinfo.datasource.expression.functions;

import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.datasource.interfaces.SpatialIterator;
import com.vellatra.cbinfo.datasource.iterators.RemoveEmptyRowsIterator;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;

public class RemoveEmptyRows extends AbstractDatasourceFunction
{
    public RemoveEmptyRows() {super("RemoveEmptyRows");}
    public Object evaluateUserdefined(Object parm[], ValueInterface v) throws ExprException
    {
        try
        {
            // Unlike the other functions, no validate call comes first, so a missing argument
            // surfaces as an array index exception and is routed through throwException.
            SpatialIterator sourceIter  = getSpatialIterator(parm[0], v);
            Iterator newIter = new RemoveEmptyRowsIterator(sourceIter);
            return newIter;
        }
        catch (Exception e) {return throwException(null, e);}
    }
}
