/*
 * Wraps the datasource from the first argument in a SearchStringIterator, which receives the
 * search text and an optional list of column names. The new iterator is returned as the function's
 * value, and any exception raised while building it is passed to throwException.
 */
package com.vellatra.cbinfo.datasource.expression.functions;

import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.datasource.interfaces.SpatialIterator;
import com.vellatra.cbinfo.datasource.iterators.SearchStringIterator;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;

public class Search extends AbstractDatasourceFunction {

	public Search() {
		super("Search");
	}

	@Override
	public Object evaluateUserdefined(Object[] parm, ValueInterface v) throws ExprException {
		validate(parm,2,"dsexpr, searchtext [, columnnames]");
		try
		{
			SpatialIterator sourceIter = getSpatialIterator(parm[0], v);
			
			String searchtext = (String) parm[1];
			
			// A third argument is read as one comma-separated string, so "name,city" becomes
			// {"name","city"}. Spaces around the commas are kept. With only two arguments, null is
			// passed instead of a list.
			String[] columnNames = parm.length>2 ? ((String)parm[2]).split(",") : null;
			Iterator newIter = new SearchStringIterator(sourceIter, searchtext, columnNames);
			
			return newIter;
		}
		catch (Exception e)
		{
			return throwException(null, e);
		}		
	}
}
