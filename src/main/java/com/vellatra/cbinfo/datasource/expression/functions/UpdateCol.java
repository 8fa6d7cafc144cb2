/*
 * Wraps a datasource in a ColumnUpdateIterator that pairs a column name with an expression string.
 * Both are passed through exactly as given, and the new iterator is returned without being
 * advanced. Setup errors go to throwException.
 */
package com.vellatra.cbinfo.datasource.expression.functions;

import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.datasource.interfaces.SpatialIterator;
import com.vellatra.cbinfo.datasource.iterators.ColumnUpdateIterator;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;

public class UpdateCol extends AbstractDatasourceFunction {

	public UpdateCol() {
		super("UpdateCol");
	}

	@Override
	public Object evaluateUserdefined(Object[] parm, ValueInterface v) throws ExprException {
		validate(parm,3,"dsexpr, colname, expr");
		try
		{
			SpatialIterator sourceIter = getSpatialIterator(parm[0], v);
			
			String colName = (String) parm[1];
			// The expression stays a string here and is not evaluated, so it reaches
			// ColumnUpdateIterator unparsed.
			String expression = (String) parm[2];
						
			Iterator newIter = new ColumnUpdateIterator(sourceIter, colName, expression);
			
			return newIter;
		}
		catch (Exception e)
		{
			return throwException(null, e);
		}		
	}
}
