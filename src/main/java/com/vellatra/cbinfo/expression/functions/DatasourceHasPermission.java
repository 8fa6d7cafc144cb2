/*
 * Predicate that resolves a server session and delegates to PermissionUtil.hasDatasourcePermission
 * for the named datasource. The session comes from an explicit second argument when one is given,
 * otherwise from v. Without a session the result is false, and exceptions are rethrown as
 * ExprException with code 3.
 */
package com.vellatra.cbinfo.expression.functions;

import com.vellatra.cbinfo.security.PermissionUtil;
import com.vellatra.cbinfo.session.server.CBInfoServerSession;
import com.vellatra.cbinfo.session.server.CBInfoSessionManager;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.expression.ValueInterfaceUtil;

/**
 * Functionexpression: <br>
 * FUNCTION:param1,param2 <br>
 * <br>
 * Parameter: parm[0]= datasource name <br>
 * <br>
 * parm[1]= sessionid <br>
 * <br>
 * function name: datasourcehaspermission <br>
 * <br>
 * {...} optioneller Parameter
 */

public class DatasourceHasPermission extends AbstractPredicateFunction
{

	private static final int	PARM_COUNT	= 1;

	private String						name				= null;

	public DatasourceHasPermission()
	{
		name = "DatasourceHasPermission";
	}

	/**
	 * 
	 * @param parm
	 * @param v
	 * @return boolean
	 * @throws ExprException
	 */
	public boolean evaluateBoolean(Object[] parm, ValueInterface v) throws ExprException
	{
		if (parm.length < PARM_COUNT)
			throw new ExprException("Error in function '" + name + "'. Wrong number of arguments. " + "Usage: datasourcetname [, sessionid]");

		try
		{
			String datasourceName = (String) parm[0];
			String sessionid = null;
			if (parm.length > 1)
				sessionid = (String) parm[1];
			CBInfoServerSession ses = null;
			// An explicit session id takes precedence; v is used only when no id is passed, and
			// with neither present the session stays null.
			if (sessionid == null && v != null)
				ses = CBInfoSessionManager.getCBInfoSession(ValueInterfaceUtil.createRow(v));
			else if (sessionid != null)
				ses = CBInfoSessionManager.getCBInfoSession(sessionid);
			// With no session there is no permission check, so the result is false rather than an
			// error.
			if (ses == null)
				return false;

			return PermissionUtil.hasDatasourcePermission(ses, datasourceName);

		} catch (Exception e)
		{
			// Wraps with code 3 and copies the original stack trace.
			ExprException e2 = new ExprException(3, "Error in function '" + name + "'. " + e);
			e2.setStackTrace(e.getStackTrace());
			throw e2;
		}
	}

	/**
	 * 
	 * @return name
	 */
	public String getName()
	{
		return this.name;
	}

}
