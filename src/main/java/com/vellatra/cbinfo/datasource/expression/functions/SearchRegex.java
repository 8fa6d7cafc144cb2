/*
 * Builds a SearchRegexIterator over the datasource from the first argument and passes the second
 * argument unchanged as a regular expression string. No column list is taken, and failures while
 * resolving the source or building the iterator are passed to throwException.
 */
package com.vellatra.cbinfo.datasource.expression.functions;

import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.datasource.interfaces.SpatialIterator;
import com.vellatra.cbinfo.datasource.iterators.SearchRegexIterator;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;

public class SearchRegex extends AbstractDatasourceFunction {

	public SearchRegex() {
		super("SearchRegex");
	}

	@Override
	public Object evaluateUserdefined(Object[] parm, ValueInterface v) throws ExprException {
		validate(parm,2,"dsexpr, regex");
		try
		{
			SpatialIterator sourceIter = getSpatialIterator(parm[0], v);
			
			// A second argument that is not a string fails this cast, and the ClassCastException
			// goes to the catch block below.
			String regex = (String) parm[1];
			
			Iterator newIter = new SearchRegexIterator(sourceIter, regex);
			
			return newIter;
		}
		catch (Exception e)
		{
			return throwException(null, e);
		}		
	}
}
