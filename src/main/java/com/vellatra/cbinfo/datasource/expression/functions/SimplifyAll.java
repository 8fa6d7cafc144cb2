/*
 * Returns a SimplifyIterator that wraps the datasource from the first argument with the numeric
 * distance given second. Construction errors go to throwException.
 */
package com.vellatra.cbinfo.datasource.expression.functions;

import com.vellatra.cbinfo.datasource.interfaces.SpatialIterator;
import com.vellatra.cbinfo.datasource.iterators.SimplifyIterator;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;

public class SimplifyAll extends AbstractDatasourceFunction {

	public SimplifyAll() {
		super("SimplifyAll");
	}

	@Override
	public Object evaluateUserdefined(Object[] parm, ValueInterface v) throws ExprException {
		validate(parm,2,"dsexpr, distance");
		try
		{
			SpatialIterator sourceIter = getSpatialIterator(parm[0], v);
			
			// The cast needs a Double. An Integer argument throws ClassCastException, and a null
			// one throws NullPointerException on unboxing; the catch below handles both.
			double distance = (Double) parm[1];
						
			return new SimplifyIterator(sourceIter, distance);
			
		}
		catch (Exception e)
		{
			return throwException(null, e);
		}
	}
}
