/*
 * Resolves two datasource expressions to spatial iterators and returns a WithinDistanceIterator
 * that pairs them with the given distance and a false flag; evaluation builds the iterator but
 * reads no rows.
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

	public Object evaluateUserdefined(Object[] parm, ValueInterface v)throws ExprException {
		this.validate(parm, 3, "dsexpr1, dsexpr2, distance");
		
		try {
			SpatialIterator iter1 = this.getSpatialIterator(parm[0], v);
			SpatialIterator iter2 = this.getSpatialIterator(parm[1], v);
			double distance = (Double)parm[2];
			
			SpatialIterator newIter = new WithinDistanceIterator(iter1, iter2, distance, false);
			return newIter;
		} catch (Exception e) {
			// Any failure, including a third argument that is not a Double, goes to
			// throwException, and its result is returned.
			return this.throwException(null, e);
		}
	}
}
