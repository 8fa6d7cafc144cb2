/*
 * Builds a GeometryDiffIterator that subtracts the geometries of the second argument from those of
 * the first.
 */
package com.vellatra.cbinfo.datasource.expression.functions;

import com.vellatra.cbinfo.datasource.datasourcemanager.Datasource;
import com.vellatra.cbinfo.datasource.interfaces.SpatialIterator;
import com.vellatra.cbinfo.datasource.iterators.GeometryDiffIterator;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;

public class Diff extends AbstractDatasourceFunction {
	public Diff() {
		super("Diff");
	}

	public Object evaluateUserdefined(Object[] parm, ValueInterface v)
	throws ExprException {
		this.validate(parm, 2, "dsexpr1, dsexpr2");
		try {
			SpatialIterator sourceIter = this.getSpatialIterator(parm[0], v);
			Object p2 = parm[1];
			SpatialIterator newIter = null;
			// The second argument is passed through as is, either a Datasource or a
			// SpatialIterator, and is not opened with getSpatialIterator. Any other type fails the
			// cast and becomes an ExprException.
			if (p2 instanceof Datasource) {
				newIter = new GeometryDiffIterator(sourceIter, (Datasource)p2, true);
			} else {
				newIter = new GeometryDiffIterator(sourceIter, (SpatialIterator)p2, true);
			}
			return newIter;
		} catch (Exception e) {
			return this.throwException(null, e);
		}
	}
}
