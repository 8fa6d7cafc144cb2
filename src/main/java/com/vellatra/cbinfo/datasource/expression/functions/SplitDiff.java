/*
 * Works like the split function, except that GeometrySplitIterator receives true as its first flag
 * instead of false; the second flag stays true. The second argument may be a Datasource or a
 * SpatialIterator, and any error during setup is passed to throwException.
 */
package com.vellatra.cbinfo.datasource.expression.functions;

import com.vellatra.cbinfo.datasource.datasourcemanager.Datasource;
import com.vellatra.cbinfo.datasource.interfaces.SpatialIterator;
import com.vellatra.cbinfo.datasource.iterators.GeometrySplitIterator;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;

public class SplitDiff extends AbstractDatasourceFunction {

	public SplitDiff() {
		super("SplitDiff");
	}

	@Override
	public Object evaluateUserdefined(Object[] parm, ValueInterface v) throws ExprException {
		validate(parm,2,"dsexpr1, dsexpr2");
		try
		{
			SpatialIterator sourceIter = getSpatialIterator(parm[0], v);
			
			Object p2 = parm[1]; 
			SpatialIterator newIter = null;
			// Unlike parm[0], the second argument is not resolved through getSpatialIterator. A
			// Datasource is handed over as it is, and any other value must already be a
			// SpatialIterator.
			if (p2 instanceof Datasource)
			{
				newIter = new GeometrySplitIterator(sourceIter, (Datasource) p2, true,true);
			}
			else
			{
				newIter = new GeometrySplitIterator(sourceIter, (SpatialIterator) p2, true,true);
			}

			return newIter;
		}
		catch (Exception e)
		{
			return throwException(null, e);
		}
	}

}
