/*
 * Wraps a datasource in a BufferIterator for the given distance, except when a distance of zero
 * asks for no buffering.
 */
package com.vellatra.cbinfo.datasource.expression.functions;

import com.vellatra.cbinfo.datasource.interfaces.SpatialIterator;
import com.vellatra.cbinfo.datasource.iterators.BufferIterator;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;

public class WithBuffer extends AbstractDatasourceFunction {

	public WithBuffer() {
		super("WithBuffer");
	}

	@Override
	public Object evaluateUserdefined(Object[] parm, ValueInterface v) throws ExprException {
		validate(parm,2,"dsexpr, distance");
		try
		{
			SpatialIterator iter = getSpatialIterator(parm[0], v);
			double distance = (Double) parm[1];
			// A distance of exactly 0 short-circuits: the source iterator is returned unwrapped
			// and no BufferIterator is built. Negative distances still go to BufferIterator.
			if (distance == 0) return iter;
			SpatialIterator newIter = new BufferIterator(iter, distance);
			return newIter;
		}
		catch (Exception e)
		{
			return throwException(null, e);
		}		
	}

}
