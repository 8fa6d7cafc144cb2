/*
 * Expression function that maps a session id to the name of the user signed in on it, looked up
 * through CBInfoPrincipalProvider; a session with no principal yields "anonymous".
 */
package com.vellatra.cbinfo.expression.functions;

import com.vellatra.cbinfo.security.CBInfoPMPrincipalInterface;
import com.vellatra.cbinfo.security.CBInfoPrincipalProvider;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.expression.functions.AbstractFunction;

/**
 * Function to return the name of a session's user
 *
 */
public class GetUserName extends AbstractFunction {

	private String name = "getusername";
	
	public String getName (){
		return name;
	}
	
	public String getReturnType(){
		return "java.lang.String";
	}
	
	public String evaluateString(Object [] parm, ValueInterface v) throws ExprException{
		
		// Exactly one argument, the session id, is accepted; a null array or any other count fails
		// before any lookup is made.
		if (parm == null || parm.length != 1){
			throw new ExprException ("Error in function '" + name + "'. Wrong number of arguments. " +
				"Usage: sessionid");
		}
		
		try {
			String sessionId = (String) parm[0];
			CBInfoPMPrincipalInterface principal = CBInfoPrincipalProvider.getUser (sessionId);
			
			if (principal == null){
				return "anonymous";
			}
			return principal.getName ();
		} catch (Exception e){
			// Any failure, such as a non-String argument raising ClassCastException, is rethrown
			// as ExprException with code 3 and the function name.
			throw new ExprException (3, "Error in function '" + name + "'. " + e);
		}	
	}
}
