package com.vellatra.cbinfo.datasource.expression.functions;

import com.vellatra.cbinfo.datasource.datasourcemanager.Datasource;
import com.vellatra.cbinfo.datasource.datasourcemanager.DatasourceManager;
import com.vellatra.cbinfo.datasource.interfaces.Connection;
import com.vellatra.cbinfo.datasource.interfaces.SpatialIterator;
import com.vellatra.cbinfo.datasource.iterators.ConnectionCloserIterator;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.session.server.CBInfoServerSession;
import com.vellatra.cbinfo.session.server.CBInfoSessionManager;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.expression.ValueInterfaceUtil;
import com.vellatra.jdaf.expression.functions.AbstractFunction;
import com.vellatra.jdaf.pcollection.Row;

public abstract class AbstractDatasourceFunction extends AbstractFunction {
	protected String name = "";
	protected AbstractDatasourceFunction(String n) {
		this.name = n;
	}

	/**
	 * @return the name of the function, used in expression tree
	 * for matching with names in language
	 */
	public String getName() {
		return name.toLowerCase();
	}
	/**
	 * @return the name of the function, used as display name when listing functions
	 */
	public String getDisplayName() {
		return this.name;
	}
	public String getReturnType() {
		return "com.vellatra.cbinfo.datasource.interfaces.Iterator";
	}

	/**
	 * parameter validation: if numberOfArg is > 0 then validate length of parameters given
	 * @param parm object array of arguments
	 * @param numberOfArg the minimum number of arguments to validate against. Use -1 if no validation of length is requested
	 * @param usage the usage text appended to the error message in case validation fails
	 * @throws ExprException
	 */
	protected void validate(Object[] parm, int numberOfArg, String usage) throws ExprException {
		if (numberOfArg > 0 && (parm == null || parm.length < numberOfArg)) {
			String s = (getDisplayName() + " needs at least " + numberOfArg + " arguments.");
			if (usage != null) {
				s = s + " Usage: " + usage + ".";
			}
			throwException(s, null);
		}
	}
	protected SpatialIterator getSpatialIterator(Object parm, ValueInterface v) throws Exception {
		if (parm == null) {
			return null;
		} else {
			SpatialIterator iter;
			if (parm instanceof SpatialIterator) {
				iter = (SpatialIterator)parm;
			} else {
				Datasource ds = (Datasource)parm;
				Connection con = ds.getEndpoint().createConnection();
				Row r = null;
				if (v != null) {
					r = ValueInterfaceUtil.createRow(v);
				}
				try {
					iter = (SpatialIterator)con.createIterator(ds.getCommand("read"), ds.getContext(), r);
				} catch (Exception e) {
					con.close();
					throw e;
				}
				iter = new ConnectionCloserIterator(iter, con);
			}
			return iter;
		}
	}

	protected Object throwException(String msg, Exception e) throws ExprException {
		String s = ("Error using function '" + getDisplayName() + "'.");
		if (msg != null) {
			s = s + ' ' + msg + '.';
		}
		if (e != null) {
			s = s + ' ' + e + '.';
		}
		ExprException e2 = new ExprException(3, s);
		if (e != null) {
			e2.setStackTrace(e.getStackTrace());
		}
		throw e2;
	}

	/**
	 * @param v
	 * @return the session-bound DatasourceManager if valueinterface is not null and session not null, otherwise the global DatasourceManager
	 * @throws Exception
	 */
	protected DatasourceManager getDatasourceManager(ValueInterface v) throws Exception {
		Row r = null;
		if (v != null) {
			r = ValueInterfaceUtil.createRow(v);
		}
		if (r != null) {
			CBInfoServerSession ses = CBInfoSessionManager.getCBInfoSession(r);
			if (ses != null) {
				if (ses.getDatasourceManager() != null) {
					return ses.getDatasourceManager();
				}
			}
		}
		return GlobalRessources.getInstance().getDatasourceManager();

	}

}
