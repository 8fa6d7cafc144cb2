/*
 * Reuses Group's evaluation with a fixed argument list, then renames the shape_wkt_union column in
 * its result back to shape_wkt through a ColumnRenameIterator.
 */
package com.vellatra.cbinfo.datasource.expression.functions;

import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.datasource.iterators.ColumnRenameIterator;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;

import java.util.Properties;

public class UnionAll extends Group
{

	public UnionAll()
	{
		super("UnionAll");
	}

	public Object evaluateUserdefined(Object[] parm, ValueInterface v) throws ExprException
	{
		validate(parm, 1, "dsexpr");
		try {
			// The arguments are the source datasource, null in the second slot, the column name
			// shape_wkt and the word union.
			Object[]p = new Object[4];
			p[0] = parm[0];
			p[1] = null;
			p[2] = "shape_wkt";
			p[3] = "union";
			Properties renames = new Properties();
			renames.put("shape_wkt_union", "shape_wkt");
			// The cast expects Group's result to be an Iterator; any other result raises
			// ClassCastException, which is passed to throwException.
			return new ColumnRenameIterator((Iterator)super.evaluateUserdefined(p, v), renames);
		} catch (Exception e) {
			return throwException(null, e);
		}

	}

}
