/*
 * Expression function "upper" that returns its first argument converted to upper case, with every
 * failure reported as one evaluation error.
 */
package com.vellatra.jdaf.expression.functions;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;

public class Upper extends AbstractFunction
{	
	public Upper()
	{
		super();
	}
	
	public String getName()
	{
		return "upper";
	}
	public String getReturnType()
	{
		return "java.lang.String";
	}
	
	public String evaluateString(Object[] parm,ValueInterface valueInterface)throws ExprException{
		try
		{
			// A missing, null or non-String first argument fails here and lands in the catch;
			// extra arguments are ignored.
			return ((String)parm[0]).toUpperCase();
		}
		catch(Exception e)
		{
			throw super.evaluationException("Function Upper: 1 string argument expected");
		}
	}
}
