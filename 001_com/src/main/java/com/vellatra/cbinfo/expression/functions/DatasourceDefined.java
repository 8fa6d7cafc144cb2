/*
 * Predicate that reports whether a datasource of the given name exists. With a second argument, it
 * is read as a session id and that session's datasources are searched; otherwise the global
 * datasource manager is used. Any exception during the lookup makes the result false instead of
 * raising an error.
 */
package com.vellatra.cbinfo.expression.functions;

import com.vellatra.cbinfo.datasource.datasourcemanager.DatasourceManager;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.session.server.CBInfoServerSession;
import com.vellatra.cbinfo.session.server.CBInfoSessionManager;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;

public class DatasourceDefined extends AbstractPredicateFunction {

	/**
	 * Returned by getName; no code here reassigns it.
	 */
	private String name = "DatasourceDefined";

	@Override
	public String getName() {
		return name;
	}

	public boolean evaluateBoolean(Object[] parm, ValueInterface v) throws ExprException {
		try {
			DatasourceManager dm = null;
			if (parm.length > 1) {
				CBInfoServerSession ses = CBInfoSessionManager.getCBInfoSession((String) parm[1]);
				dm = ses.getDatasourceManager();
			} else {
				dm = GlobalRessources.getInstance().getDatasourceManager();
			}
			// A non-String first argument fails the cast and, through the catch, yields false.
			return dm.getDatasource((String) parm[0]) != null;
		} catch (Exception e) {
			return false;
		}
	}
}
