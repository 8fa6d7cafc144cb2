/*
 * Concatenates two or more datasources or iterators into one SpatialIterator by nesting
 * UnionIterators.
 */
package com.vellatra.cbinfo.datasource.expression.functions;

import com.vellatra.cbinfo.datasource.interfaces.SpatialIterator;
import com.vellatra.cbinfo.datasource.iterators.UnionIterator;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;

public class Append extends AbstractDatasourceFunction {
	public Append() {
		super("Append");
	}
	public Object evaluateUserdefined(Object[] parm, ValueInterface v)
	throws ExprException {
		this.validate(parm, 2, "dsexpr1, dsexpr2, ...");
		try {
			SpatialIterator sourceIter1 = this.getSpatialIterator(parm[0], v);
			SpatialIterator sourceIter2 = this.getSpatialIterator(parm[1], v);
			SpatialIterator newIter = new UnionIterator(sourceIter1, sourceIter2);
			// Nests to the left: for arguments a, b, c the result is Union(Union(a, b), c), so
			// rows keep argument order.
			for (int i=2;i<parm.length;i++) {
				sourceIter2 = this.getSpatialIterator(parm[i], v);
				newIter = new UnionIterator(newIter, sourceIter2);
			}
			return newIter;
		} catch (Exception e) {
			return this.throwException(null, e);
		}
	}
}
