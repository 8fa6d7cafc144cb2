/*
 * Resolves two datasource arguments to spatial iterators and combines them with a distance in a
 * WithinDistanceIterator whose flag is false. Errors while resolving or constructing go to
 * throwException.
 */
package com.vellatra.cbinfo.datasource.expression.functions;

import com.vellatra.cbinfo.datasource.interfaces.SpatialIterator;
import com.vellatra.cbinfo.datasource.iterators.WithinDistanceIterator;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;

public class WithinDistance extends AbstractDatasourceFunction {

	public WithinDistance() {
		super("WithinDistance");
	}

	@Override
	public Object evaluateUserdefined(Object[] parm, ValueInterface v) throws ExprException {
		validate(parm,3,"dsexpr1, dsexpr2, distance");
		try
		{
			SpatialIterator iter1 = getSpatialIterator(parm[0], v);
			// Both datasource arguments go through getSpatialIterator. The split functions differ
			// here, because they accept a raw Datasource as their second argument.
			SpatialIterator iter2 = getSpatialIterator(parm[1], v);
			
			// The distance must be a Double, since any other type fails the cast and ends in the
			// catch block.
			double distance = (Double) parm[2];

			SpatialIterator newIter = new WithinDistanceIterator(iter1, iter2, distance, false);
			return newIter;
		}
		catch (Exception e)
		{
			return throwException(null, e);
		}		
	}
}
