/*
 * Lists the datasources of the session-bound or global DatasourceManager through a
 * DatasourceIterator, using an optional filter expression.
 */
package com.vellatra.cbinfo.datasource.expression.functions;

import com.vellatra.cbinfo.datasource.iterators.DatasourceIterator;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;

public class Datasources extends AbstractDatasourceFunction {
	public Datasources() {
		super("Datasources");
	}
	public Object evaluateUserdefined(Object[] parm, ValueInterface v)
	throws ExprException {
		// A count of 0 disables the length check, so a call with no arguments is allowed.
		this.validate(parm, 0, "[filter]");
		try {
			// Defaults to the expression "true" when no filter is given.
			String filter = "true";
			if (parm != null && parm.length > 0) {
				filter = (String)parm[0];
			}
			return new DatasourceIterator(this.getDatasourceManager(v), filter);
		} catch (Exception e) {
			return this.throwException(null, e);
		}
	}


}
