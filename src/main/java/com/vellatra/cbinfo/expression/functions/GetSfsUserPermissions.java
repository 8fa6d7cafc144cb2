/*
 * Joins the permissions that SFSHandler reports for a session id into one comma-separated string;
 * exactly one argument is accepted.
 */
package com.vellatra.cbinfo.expression.functions;

import com.vellatra.cbinfo.request.server.SFSHandler;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.expression.functions.AbstractFunction;

import java.util.HashSet;
import java.util.Iterator;

public class GetSfsUserPermissions  extends AbstractFunction
{
	private String name="getSfSUserPermissions";
	
	public String getName() {
		return name;
	}
	
    public String getReturnType() {
        return "java.lang.String";
    }
    
    public String evaluateString (Object[] parm, ValueInterface v) throws ExprException
    {
        if (parm.length!=1)
            throw new ExprException("Error in function '" + name + "'. "
                    + "Wrong number of arguments. "
                    + "Usage: sessionid");   	
    	   	
    	try
    	{
    		String sessionId=(String)parm[0];
    		HashSet<String> permissions=SFSHandler.getSFSPermissions(sessionId);
    		Iterator iter=permissions.iterator();
    		StringBuffer permissionString=new StringBuffer();
    		
    		// A comma goes before every entry but the first, so {a, b} gives "a,b" and an empty
    		// set gives ""; the order follows HashSet iteration and is not defined.
    		while (iter.hasNext())
    		{
    			String permission=(String)iter.next();
    			if (permissionString.length()>0) permissionString.append(",");
    				permissionString.append(permission);    			
    		}
    		
    		return permissionString.toString();
    	}
    	catch (Exception e)
    	{
    		// Failures, for example a null permission set making the iterator call throw, are
    		// rethrown with code 3.
    		throw new ExprException(3, "Error in function '" +name+"'. "+e);
    	}    	
    }	  
}
