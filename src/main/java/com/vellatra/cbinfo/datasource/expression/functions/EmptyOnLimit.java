/*
 * Wraps a datasource or iterator in an EmptyOnLimitIterator with a row limit. The limit is taken
 * from a numeric or text argument.
 */
package com.vellatra.cbinfo.datasource.expression.functions;

import com.vellatra.cbinfo.datasource.interfaces.SpatialIterator;
import com.vellatra.cbinfo.datasource.iterators.EmptyOnLimitIterator;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;

public class EmptyOnLimit extends AbstractDatasourceFunction {
	public EmptyOnLimit() {
		super("EmptyOnLimit");
	}
	public Object evaluateUserdefined(Object[] parm, ValueInterface v)
	throws ExprException {
		this.validate(parm, 2, "dsexpr, limit");
		try {
			SpatialIterator iter = this.getSpatialIterator(parm[0], v);
			long limit = 0;
			try {
				// A Double is truncated toward zero, so 12.7 gives 12. Any other type falls
				// through to parsing it as a String.
				limit = (long)((Double)parm[1]).doubleValue();
			} catch (Exception e) {
				// Non-integer text or a non-String argument throws here, and the outer catch turns
				// it into an ExprException.
				limit = Long.parseLong((String)parm[1]);
			}
			SpatialIterator newIter = new EmptyOnLimitIterator(iter, limit);
			return newIter;
		} catch (Exception e) {
			return this.throwException(null, e);
		}
	}
}
