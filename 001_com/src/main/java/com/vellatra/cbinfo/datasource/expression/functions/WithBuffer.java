/*
 * Returns the source datasource wrapped in a BufferIterator for the given distance, except that a
 * zero distance returns the source iterator itself.
 */
package com.vellatra.cbinfo.datasource.expression.functions;

import com.vellatra.cbinfo.datasource.interfaces.SpatialIterator;
import com.vellatra.cbinfo.datasource.iterators.BufferIterator;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;

public class WithBuffer extends AbstractDatasourceFunction
{

	public WithBuffer()
	{
		super("WithBuffer");
	
	}

	public Object evaluateUserdefined(Object[] parm, ValueInterface v) throws ExprException
	{
		validate(parm, 2, "dsexpr, distance");
		try {
			SpatialIterator iter = getSpatialIterator(parm[0], v);
			double distance = (Double)parm[1];
			// Both 0.0 and -0.0 compare equal to 0 and skip the wrapping; negative values still go
			// to BufferIterator.
			if(distance == 0) return iter;
			SpatialIterator newIter = new BufferIterator(iter, distance);
			return newIter;
		} catch (Exception e) {
			return throwException(null, e);
		}

	}

}
