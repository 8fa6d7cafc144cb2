/*
 * Renames every column of a spatial data-source expression by wrapping it in a
 * ColumnPrefixIterator with the given prefix string.
 */
package com.vellatra.cbinfo.datasource.expression.functions;

import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.datasource.interfaces.SpatialIterator;
import com.vellatra.cbinfo.datasource.iterators.ColumnPrefixIterator;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;

public class PrefixColumns extends AbstractDatasourceFunction
{
    public PrefixColumns() {super("PrefixColumns");}
    public Object evaluateUserdefined(Object parm[], ValueInterface v) throws ExprException
    {
        validate(parm, 2, "dsexpr, prefix");
        try
        {
            SpatialIterator sourceIter  = getSpatialIterator(parm[0], v);
            String prefix               = (String)parm[1];

            // The prefix is passed as given, with no separator added; JoinCommand, by contrast,
            // appends "." to its alias.
            Iterator newIter = new ColumnPrefixIterator(sourceIter, prefix);
            return newIter;
        }
        catch (Exception e) {return throwException(null, e);}
    }
}
