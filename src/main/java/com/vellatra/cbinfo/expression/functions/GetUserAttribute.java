/*
 * Returns a named attribute of the user behind a session id, taken from the principal that
 * CBInfoPrincipalProvider resolves; exactly two arguments are accepted.
 */
package com.vellatra.cbinfo.expression.functions;

import com.vellatra.cbinfo.security.CBInfoPMPrincipalInterface;
import com.vellatra.cbinfo.security.CBInfoPrincipalProvider;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.expression.functions.AbstractFunction;

public class GetUserAttribute extends AbstractFunction
{
	private String name="getUserAttribute";
	
	public String getName() {
		return name;
	}
	
    public String getReturnType() {
        return "java.lang.String";
    }

    public String evaluateString (Object[] parm, ValueInterface v) throws ExprException
    {
        if (parm.length!=2)
            throw new ExprException("Error in function '" + name + "'. "
                    + "Wrong number of arguments. "
                    + "Usage: sessionid, attribute");
    	   	
    	try
    	{    		
    		String sessionId=(String)parm[0];
    		String attribute=(String)parm[1];
    		
    		CBInfoPMPrincipalInterface principal = CBInfoPrincipalProvider.getUser(sessionId);
            
    		// An unknown session yields null rather than an error.
    		if(principal == null) return null;
            
            return principal.getAttribute(attribute);    		
    	}
    	catch (Exception e)
    	{
    		// Any failure while resolving the principal or its attribute is rethrown with code 3
    		// and the original exception text.
    		throw new ExprException(3, "Error in function '" +name+"'. "+e);
    	}    	
    }	

}
