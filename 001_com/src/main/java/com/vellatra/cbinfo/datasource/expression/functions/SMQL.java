/*
 * Exposes SMQL query text as a datasource function. The single argument is handed to an
 * SMQLIterator together with a DatasourceResolver built over the global datasource manager, and
 * that iterator is returned.
 */
package com.vellatra.cbinfo.datasource.expression.functions;

import com.vellatra.cbinfo.datasource.expression.DatasourceResolver;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.datasource.iterators.SMQLIterator;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;

public class SMQL extends AbstractDatasourceFunction
{

	public SMQL()
	{
		super("SMQL");
	
	}

	public Object evaluateUserdefined(Object[] parm, ValueInterface v) throws ExprException
	{
		validate(parm, 1, "smql");
		try {
			// A non-String argument fails this cast and is reported through throwException.
			String smql = (String)parm[0];
			Iterator newIter = new SMQLIterator(smql, new DatasourceResolver(GlobalRessources.getInstance().getDatasourceManager()));
			return newIter;
		} catch (Exception e) {
			return throwException(null, e);
		}

	}

}
