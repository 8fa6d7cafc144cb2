/*
 * Wraps the datasource given as the first argument in a SearchStringIterator, with the second
 * argument as the search text. The source is first turned into a SpatialIterator by the inherited
 * getSpatialIterator.
 */
package com.vellatra.cbinfo.datasource.expression.functions;

import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.datasource.interfaces.SpatialIterator;
import com.vellatra.cbinfo.datasource.iterators.SearchStringIterator;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;

public class Search extends AbstractDatasourceFunction
{

	public Search()
	{
		super("Search");
	
	}

	public Object evaluateUserdefined(Object[] parm, ValueInterface v) throws ExprException
	{
		validate(parm, 2, "dsexpr, searchtext");
		try {
			SpatialIterator sourceIter = getSpatialIterator(parm[0], v);
			// A non-String search text fails this cast and is reported through throwException.
			String searchtext = (String)parm[1];
			Iterator newIter = new SearchStringIterator(sourceIter, searchtext);
			return newIter;
		} catch (Exception e) {
			return throwException(null, e);
		}

	}

}
