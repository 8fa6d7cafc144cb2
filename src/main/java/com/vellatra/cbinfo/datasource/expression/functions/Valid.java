/*
 * Takes one datasource argument and returns it wrapped in a GeometryValidIterator with its flag
 * set to false. Any exception while resolving the argument or building the wrapper is passed to
 * throwException.
 */
package com.vellatra.cbinfo.datasource.expression.functions;

import com.vellatra.cbinfo.datasource.interfaces.SpatialIterator;
import com.vellatra.cbinfo.datasource.iterators.GeometryValidIterator;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;

public class Valid extends AbstractDatasourceFunction {

	public Valid() {
		super("Valid");
	}

	@Override
	public Object evaluateUserdefined(Object[] parm, ValueInterface v) throws ExprException {
		validate(parm,1,"dsexpr");
		try
		{
			SpatialIterator iter = getSpatialIterator(parm[0], v);
			
			SpatialIterator newIter = new GeometryValidIterator(iter, false);
			return newIter;
		}
		catch (Exception e)
		{
			return throwException(null, e);
		}		
	}
}
