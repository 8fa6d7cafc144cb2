/*
 * Expression function kept only to report its removal. Every evaluation throws and names
 * GetUserShortId and GetUserLongId as replacements. Its reported name is the lower-cased
 * "getuserid".
 */
package com.vellatra.cbinfo.expression.functions;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.expression.functions.AbstractFunction;

public class GetUserId   extends AbstractFunction
{
	private  String name   = "GetUserId";
	
	public String getName()
	{
		return name.toLowerCase();
	}
	
	public String getReturnType()
	{
		return "java.lang.String";
	}

	public String evaluateString(Object[] parm, ValueInterface v) throws ExprException
	{
		throw new ExprException("This function "+name+"(sessionid) is removed. Use GetUserShortId(sessionid) or GetUserLongId(sessionid) instead.");
	}
}
