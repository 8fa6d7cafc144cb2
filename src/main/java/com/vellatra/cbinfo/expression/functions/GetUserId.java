/*
 * Keeps the function name registered only to fail with a message that points to GetUserShortId and
 * GetUserLongId; evaluation always throws.
 */
package com.vellatra.cbinfo.expression.functions;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.expression.functions.AbstractFunction;

public class GetUserId extends AbstractFunction
{
	private String name="GetUserId";
	
	public String getName() {
		// The name is exposed in lower case, as "getuserid".
		return name.toLowerCase(); 
	}
	
    public String getReturnType() {
        return "java.lang.String";
    }

    
    public String evaluateString (Object[] parm, ValueInterface v) throws ExprException 
    {
    	throw new ExprException("This function "+name+"(sessionid) has been removed. Use GetUserShortId(sessionid) or GetUserLongId(sessionid) instead.");    	
    }	
}
