package com.vellatra.cbinfo.expression.functions;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;

import java.io.File;

/**
 * Functionexpression: <br>
 * FUNCTION:param1,param2,... <br>
 * <br>
 * Returns 'true' if the directory exists and is a directory, otherwise false is returned <br>
 * <br>
 * Params: parm[0] = path <br>
 * <br>
 * function name: DirectoryExists
 */

public class DirectoryExists extends AbstractPredicateFunction
{

	private String	name	= "DirectoryExists";

	/**
	 * 
	 * @return name
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * 
	 * @param parm
	 * @param v
	 * @return boolean
	 * @throws ExprException
	 */
	public boolean evaluateBoolean(Object[] parm, ValueInterface v) throws ExprException
	{
		try
		{
			// A missing, null or non-string path ends in the catch and yields false.
			File f = new File((String) parm[0]);
			// An existing regular file also yields false.
			return (f.exists() && f.isDirectory());
		} catch (Exception e)
		{
			return false;
		}
	}

}
