/*
 * Returns the id of the user behind a session id, or "anonymous" when the provider finds no
 * principal for it; exactly one argument is accepted.
 */
package com.vellatra.cbinfo.expression.functions;

import com.vellatra.cbinfo.security.CBInfoPMPrincipalInterface;
import com.vellatra.cbinfo.security.CBInfoPrincipalProvider;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.expression.functions.AbstractFunction;

public class GetUserLongId extends AbstractFunction
{
	private String name="GetUserLongId";
	
	public String getName() {
		// The function name is exposed in lower case, as "getuserlongid".
		return name.toLowerCase(); 
	}
	
    public String getReturnType() {
        return "java.lang.String";
    }
    
    public String evaluateString (Object[] parm, ValueInterface v) throws ExprException
    {
        // A null argument array is rejected here instead of failing on the length check.
        if (parm==null || parm.length!=1)
            throw new ExprException("Error in function '" + name + "'. "
                    + "Wrong number of arguments. "
                    + "Usage: sessionid");
    	   	
    	try
    	{    		
    		String sessionId=(String)parm[0];    		
    		CBInfoPMPrincipalInterface principal = CBInfoPrincipalProvider.getUser(sessionId);
            
    		if(principal == null) return "anonymous";
            
            return principal.getId();    		
    	}
    	catch (Exception e)
    	{
    		// Provider errors are rethrown with code 3 and the original exception text.
    		throw new ExprException(3, "Error in function '" +name+"'. "+e);
    	}    	
    }
}
