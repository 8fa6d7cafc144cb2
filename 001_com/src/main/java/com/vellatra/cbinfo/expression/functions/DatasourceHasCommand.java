/*
 * Predicate that reports whether a datasource defines a command of the given name. It starts from
 * the global datasource manager and switches to the caller's session manager when the
 * ValueInterface resolves to a session. An unknown datasource gives false, and other failures are
 * rethrown as an ExprException with code 3 that keeps the original stack trace.
 */
package com.vellatra.cbinfo.expression.functions;

import com.vellatra.cbinfo.datasource.datasourcemanager.Datasource;
import com.vellatra.cbinfo.datasource.datasourcemanager.DatasourceManager;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.session.server.CBInfoServerSession;
import com.vellatra.cbinfo.session.server.CBInfoSessionManager;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.expression.ValueInterfaceUtil;

/**
 * Determines if a datasource has a specific command configured<br>
 * <br>
 * Takes the following arguments:<br>
 * datasource, commandname<br>
 * <br>
 *
 */
public class DatasourceHasCommand extends AbstractPredicateFunction {
	private String name = null;
	private static final int PARM_COUNT = 2;

	/**
	 * constructor
	 */
	public DatasourceHasCommand() {
		name = "DatasourceHasCommand";
	}

	@Override
	public boolean evaluateBoolean(Object[] parm, ValueInterface v) throws ExprException {
		if (parm.length < PARM_COUNT) {
			throw new ExprException("Error in function '" + name + "'. Wrong number of arguments. " + "Usage: datasource, command");
		}
		try {
			// The global manager is the fallback when v is null or no session is found for it.
			DatasourceManager dm = GlobalRessources.getInstance().getDatasourceManager();
			String datasourceName = (String) parm[0];
			String command = (String) parm[1];
			// prefer the datasources of the caller's session when there is one
			if (v != null) {
				// A Row built from v is used to locate the session; when none is found, dm stays
				// global.
				CBInfoServerSession ses = CBInfoSessionManager.getCBInfoSession(ValueInterfaceUtil.createRow(v));
				if (ses != null) {
					dm = ses.getDatasourceManager();
				}
			}
			Datasource ds = dm.getDatasource(datasourceName);
			if (ds == null) {
				return false;
			}
			// The command name is lowercased before lookup, so "Read-PK" is looked up as
			// "read-pk".
			return ds.getCommand(command.toLowerCase()) != null;
		} catch (Exception e) {
			ExprException e2 = new ExprException(3, "Error in function '" + name + "'. " + e);
			// Reusing the original stack trace keeps the failure location visible through the
			// wrapper.
			e2.setStackTrace(e.getStackTrace());
			throw e2;
		}
	}

	@Override
	public String getName() {
		return name;
	}
}
