/*
 * Expression function returning the name of the user tied to the session id in its single
 * argument, or "anonymous" when the provider finds no user.
 */
package com.vellatra.cbinfo.expression.functions;

import com.vellatra.cbinfo.security.CBInfoPMPrincipalInterface;
import com.vellatra.cbinfo.security.CBInfoPrincipalProvider;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.expression.functions.AbstractFunction;

public class GetUserName  extends AbstractFunction
{
	/**
	 * Already in lower case, matching the lower-cased names reported by GetUserId and
	 * GetUserLongId.
	 */
	private  String name   = "getusername";
	
	public String getName()
	{
		return name;
	}
	
	public String getReturnType()
	{
		return "java.lang.String";
	}
	
	public String evaluateString(Object[] parm, ValueInterface v) throws ExprException
	{
		// Argument errors are reported directly, while failures in the lookup are rethrown with
		// code 3.
		if(parm==null || parm.length!=1) {
			throw new ExprException("Error in function '" + name +"'. Wrong number of arguments. "+
									"Usage: sessionid" 
									);
		}

		try {
			String sessionId = (String) parm[0];
	
			CBInfoPMPrincipalInterface principal = CBInfoPrincipalProvider.getUser(sessionId);
			if(principal==null) return "anonymous";
			return principal.getName();
		}
		catch(Exception e) {
			throw new ExprException(3, "Error in function '" + name +"'. "+e);
		}
		
	}
}
