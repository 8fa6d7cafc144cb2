/*
 * Limits a datasource to its first rows by wrapping it in a SubsetIterator that starts at position
 * 0.
 */
package com.vellatra.cbinfo.datasource.expression.functions;

import com.vellatra.cbinfo.datasource.interfaces.SpatialIterator;
import com.vellatra.cbinfo.datasource.iterators.SubsetIterator;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;

public class Top extends AbstractDatasourceFunction {

	public Top() {
		super("Top");
	}

	@Override
	public Object evaluateUserdefined(Object[] parm, ValueInterface v) throws ExprException {
		validate(parm,2,"dsexpr, lastpos");
		try
		{
			SpatialIterator sourceIter = getSpatialIterator(parm[0], v);
			
			double last = (Double) parm[1];
						
			// The 1-based last position becomes a 0-based end bound, so lastpos 10 is passed as
			// start 0 and end 9. The cast truncates first, so 10.7 also gives 9, and lastpos 0
			// gives -1.
			SubsetIterator newIter = new SubsetIterator(sourceIter, 0, (long) last-1);
			
			return newIter;
		}
		catch (Exception e)
		{
			return throwException(null, e);
		}
	}
}
