/*
 * Ascending shortcut for Sort: inserts asc as the second argument and delegates to Sort's
 * evaluation.
 */
package com.vellatra.cbinfo.datasource.expression.functions;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;

public class SortA extends Sort
{

	public SortA()
	{
		super("SortA");
	}

	public Object evaluateUserdefined(Object[] parm, ValueInterface v) throws ExprException
	{
		validate(parm, 2, "dsexpr, colname1 [, colname2 ...]");
		try {
			// Shifts every argument after the datasource one place right, so (ds, a, b) becomes
			// (ds, asc, a, b), matching Sort's argument layout.
			Object [] p = new Object[parm.length+1];
			p[0] = parm[0];
			p[1] = "asc";
			for(int i=1; i<parm.length; ++i) {
				p[i+1] = parm[i];
			}
			return super.evaluateUserdefined(p, v);
			
		} catch (Exception e) {
			return throwException(null, e);
		}

	}

}
