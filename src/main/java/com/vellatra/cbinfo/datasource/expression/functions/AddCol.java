/*
 * Adds a named, typed column to a datasource or iterator. When a fourth argument is given, the new
 * column is filled from that expression by stacking a ColumnUpdateIterator on the
 * ColumnAddIterator.
 */
package com.vellatra.cbinfo.datasource.expression.functions;

import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.datasource.interfaces.SpatialIterator;
import com.vellatra.cbinfo.datasource.iterators.ColumnAddIterator;
import com.vellatra.cbinfo.datasource.iterators.ColumnUpdateIterator;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;

public class AddCol extends AbstractDatasourceFunction {
	public AddCol() {
		super("AddCol");
	}
	public Object evaluateUserdefined(Object[] parm, ValueInterface v)
	throws ExprException {
		this.validate(parm, 3, "dsexpr, colname, coltype [,expr]");
		try {
			// Accepts an existing SpatialIterator or a Datasource, which is opened with its "read"
			// command.
			SpatialIterator sourceIter = this.getSpatialIterator(parm[0], v);
			String colName = (String)parm[1];
			String colType = (String)parm[2];
			String expression = null;
			if (parm.length > 3) {
				expression = (String)parm[3];
			}
			Iterator newIter = new ColumnAddIterator(sourceIter, colName, colType);
			if (expression != null) {
				newIter = new ColumnUpdateIterator(newIter, colName, expression);
			}
			// Any failure, including a bad cast of the name or type, is rethrown as an
			// ExprException by throwException.
			return newIter;
		} catch (Exception e) {
			return this.throwException(null, e);
		}
	}
}
