/*
 * Expression function that returns a short id for the user of a session, falling back in turn to
 * the principal's "shortid" attribute and then to its long id; a session with no principal gives
 * "anonymous".
 */
package com.vellatra.cbinfo.expression.functions;

import com.vellatra.cbinfo.security.CBInfoPMPrincipalInterface;
import com.vellatra.cbinfo.security.CBInfoPrincipalProvider;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.expression.functions.AbstractFunction;

/**
 * Function to return a user's short id
 *
 */
public class GetUserShortId extends AbstractFunction {

	private String name = "GetUserShortId";
	
	public String getName ()
	{
		return name;
	}
	
	public String getReturnType ()
	{
		return "java.lang.String";
	}
	
	public String evaluateString(Object [] parm, ValueInterface v) throws ExprException
	{
		if (parm.length != 1)
		{
			throw new ExprException ("Error in function '" + name + "'. Wrong number of arguments. " +
				"Usage: sessionid");
		}
		
		try
		{
			String sessionId = (String) parm[0];
			CBInfoPMPrincipalInterface principal = CBInfoPrincipalProvider.getUser (sessionId);
			
			if (principal == null)
			{
				return "anonymous";
			}
			String s = principal.getShortId ();
			// A short id that is blank after trimming counts as missing, so "  " moves on to the
			// attribute lookup instead of being returned.
			if (s != null)
			{
				s = s.trim ();
				if (s.length () == 0)
				{
					s = null;
				}
			}
			
			if (s == null)
			{
				s = principal.getAttribute("shortid");
			}
			// The attribute value is used as it is, untrimmed; if both it and the long id are
			// null, the function returns null.
			if (s == null)
			{
				s = principal.getLongId ();
			}
			
			return s;
		}
		catch (Exception e)
		{
			throw new ExprException (3, "Error in function '" + name + "'. " + e);
		}	
	}
}
