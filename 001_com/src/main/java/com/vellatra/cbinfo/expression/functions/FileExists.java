/*
 * Expression predicate that is true only when the first argument names an existing regular file.
 * Separators in the path are first normalised by FileNames.replaceWrongSeparators, and any
 * exception gives false.
 */
package com.vellatra.cbinfo.expression.functions;

import com.vellatra.cbinfo.global.FileNames;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;

import java.io.File;

/**
 * Funktionen kontrollerer om den givne file findes i filsystemet
 * FileExists(filnavn) 
 */
public class FileExists  extends AbstractPredicateFunction
{
	private  String name   = "FileExists";	
	
	
	public String getName()
	{
		return name;
	}	

	public boolean evaluateBoolean(Object[] parm, ValueInterface v) throws ExprException
	{
		try {
			File f = new File(FileNames.replaceWrongSeparators((String)parm[0]));
            return f.exists() && f.isFile();
		}
		catch(Exception e) {				
			return false;			
		}		
	}
	
}
