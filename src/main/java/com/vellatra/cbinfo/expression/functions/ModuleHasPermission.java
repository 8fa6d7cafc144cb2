/*
 * Predicate that resolves a session and asks PermissionUtil whether it may use the named module;
 * it is false when no session can be found.
 */
package com.vellatra.cbinfo.expression.functions;

import com.vellatra.cbinfo.security.PermissionUtil;
import com.vellatra.cbinfo.session.server.CBInfoServerSession;
import com.vellatra.cbinfo.session.server.CBInfoSessionManager;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.expression.ValueInterfaceUtil;

/**
 * Returns true if the session owner has permission for the specified module
 *
 */
public class ModuleHasPermission extends AbstractPredicateFunction {

	/**
	 * Only the module name is mandatory; a session id may follow as the second argument.
	 */
	private static final int PARM_COUNT = 1;
	private String name = null;
	
	public ModuleHasPermission ()
	{
		name = "ModuleHasPermission";
	}
	
	public boolean evaluateBoolean(Object [] parm, ValueInterface v) throws ExprException
	{
		if (parm.length < PARM_COUNT){
			throw new ExprException ("Error in function '" + name + "'. Wrong number of arguments. " +
				"Usage: modulename [, sessionid]");
		}
		
		try
		{
			String moduleName = (String) parm [0];
			String sessionid = null;
			
			if (parm.length > 1)
			{
				sessionid = (String) parm[1];
			}
						
			CBInfoServerSession ses = null;
			// An explicit session id wins; without one, the session is looked up from a row built
			// from the evaluation context v, and with neither the result is false.
			if (sessionid == null && v != null)
			{
				ses = 
					CBInfoSessionManager.getCBInfoSession(ValueInterfaceUtil.createRow(v));							
			}
			else if (sessionid != null)
			{
				ses = 
					CBInfoSessionManager.getCBInfoSession(sessionid);				
			}
			
			if (ses == null)
			{
				return false;
			} 
			
			return PermissionUtil.hasModulePermission(ses, moduleName);
		}
		catch (Exception e)
		{
			ExprException e2 = new ExprException (3, "Error in function '" + name + "'. " + e);
			// Copying the stack trace keeps the original throw site visible in the wrapped
			// ExprException.
			e2.setStackTrace (e.getStackTrace ());
			throw e2;
		}
	}
	
	public String getName() 
	{
		return name;
	}
}
