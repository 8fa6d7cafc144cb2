/*
 * Returns the rows of a datasource from a 1-based start position onward by wrapping it in a
 * SubsetIterator.
 */
package com.vellatra.cbinfo.datasource.expression.functions;

import com.vellatra.cbinfo.datasource.interfaces.SpatialIterator;
import com.vellatra.cbinfo.datasource.iterators.SubsetIterator;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;

public class Tail extends AbstractDatasourceFunction {

	public Tail() {
		super("Tail");
	}

	@Override
	public Object evaluateUserdefined(Object[] parm, ValueInterface v) throws ExprException {
		validate(parm,2,"dsexpr, startpos");
		try
		{
			SpatialIterator sourceIter = getSpatialIterator(parm[0], v);
			
			double start = (Double) parm[1];
						
			// The 1-based position becomes a 0-based start, so startpos 5 gives 4. The cast
			// truncates before the subtraction, so 5.9 also gives 4. Integer.MAX_VALUE is passed
			// as the end bound.
			SubsetIterator newIter = new SubsetIterator(sourceIter, (long) start-1, Integer.MAX_VALUE);
			
			return newIter;
		}
		catch (Exception e)
		{
			return throwException(null, e);
		}
	}
}
