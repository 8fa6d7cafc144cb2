/*
 * Expression predicate that is true only when its first argument names an existing path that is a
 * directory. A missing or non-string argument makes the index or cast throw, and the catch turns
 * that into false.
 */
package com.vellatra.cbinfo.expression.functions;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;

import java.io.File;

/**
 * Funktionen kontrollerer om den givne mappe findes i filsystemet
 * DirectoryExists(navn)
 */
public class DirectoryExists  extends AbstractPredicateFunction
{
	private  String name   = "DirectoryExists";	
	
	
	public String getName()
	{
		return name;
	}	

	public boolean evaluateBoolean(Object[] parm, ValueInterface v) throws ExprException
	{
		try {
			File f = new File((String)parm[0]);
            return f.exists() && f.isDirectory();
		}
		catch(Exception e) {				
			return false;			
		}		
	}
	
}
