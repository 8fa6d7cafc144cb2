/*
 * Wraps the first datasource and the second argument in a PolygonSplitIterator. It differs from
 * Split only in passing true as the third constructor argument.
 */
package com.vellatra.cbinfo.datasource.expression.functions;

import com.vellatra.cbinfo.datasource.datasourcemanager.Datasource;
import com.vellatra.cbinfo.datasource.interfaces.SpatialIterator;
import com.vellatra.cbinfo.datasource.iterators.PolygonSplitIterator;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;

public class SplitDiff extends AbstractDatasourceFunction
{

	public SplitDiff()
	{
		super("SplitDiff");
	
	}

	public Object evaluateUserdefined(Object[] parm, ValueInterface v) throws ExprException
	{
		validate(parm, 2, "dsexpr1, dsexpr2");
		try {
			SpatialIterator sourceIter = getSpatialIterator(parm[0], v);
			Object p2 = parm[1];
			SpatialIterator newIter = null;
			// A Datasource takes the first constructor; any other value is cast to
			// SpatialIterator, and a failed cast ends in throwException.
			if( p2 instanceof Datasource) {
				newIter = new PolygonSplitIterator(sourceIter, (Datasource)p2, true, true);	
				
			}else {
				newIter = new PolygonSplitIterator(sourceIter, (SpatialIterator) p2, true, true);				
			}
			return newIter;
		} catch (Exception e) {
			return throwException(null, e);
		}

	}

}
