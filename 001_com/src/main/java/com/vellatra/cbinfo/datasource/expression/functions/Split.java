/*
 * Wraps the first datasource and the second argument in a PolygonSplitIterator. It differs from
 * SplitDiff only in passing false as the third constructor argument.
 */
package com.vellatra.cbinfo.datasource.expression.functions;

import com.vellatra.cbinfo.datasource.datasourcemanager.Datasource;
import com.vellatra.cbinfo.datasource.interfaces.SpatialIterator;
import com.vellatra.cbinfo.datasource.iterators.PolygonSplitIterator;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;

public class Split extends AbstractDatasourceFunction
{

	public Split()
	{
		super("Split");
	
	}

	public Object evaluateUserdefined(Object[] parm, ValueInterface v) throws ExprException
	{
		validate(parm, 2, "dsexpr1, dsexpr2");
		try {
			SpatialIterator sourceIter = getSpatialIterator(parm[0], v);
			Object p2 = parm[1];
			SpatialIterator newIter = null;
			// The second argument may be a Datasource or anything castable to SpatialIterator; any
			// other type fails the cast in the else branch and is reported through throwException.
			if( p2 instanceof Datasource) {
				newIter = new PolygonSplitIterator(sourceIter, (Datasource)p2, false, true);	
				
			}else {
				newIter = new PolygonSplitIterator(sourceIter, (SpatialIterator) p2, false, true);				
			}
			return newIter;
		} catch (Exception e) {
			return throwException(null, e);
		}

	}

}
