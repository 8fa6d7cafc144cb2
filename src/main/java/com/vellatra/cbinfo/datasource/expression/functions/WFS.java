/*
 * Turns a single URL argument into a WFSIterator. Exceptions from its constructor go to
 * throwException, and null is returned after that call.
 */
package com.vellatra.cbinfo.datasource.expression.functions;

import com.vellatra.cbinfo.datasource.impl.wfs.WFSIterator;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;

public class WFS extends AbstractDatasourceFunction {

	public WFS() {
		super("wfs");
	}

	@Override
	public Object evaluateUserdefined(Object[] parm, ValueInterface v) throws ExprException {
		validate(parm,1,"url");
		try
		{
			String url = (String) parm[0];
			return new WFSIterator(url);
		}
		catch (Exception e)
		{
			throwException(null, e);
			return null;
		}		
	}
}
