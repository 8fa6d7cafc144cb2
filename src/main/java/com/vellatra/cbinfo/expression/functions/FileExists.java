/*
 * Tests whether a path names an existing regular file, after normalising its separators through
 * FileNames.
 */
package com.vellatra.cbinfo.expression.functions;

import com.vellatra.cbinfo.global.FileNames;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;

import java.io.File;

public class FileExists extends AbstractPredicateFunction
{
    private String name="FileExists";
    
    public String getName()
    {
       return name;
    }

    public boolean evaluateBoolean(Object[] parm, ValueInterface v) throws ExprException
    {
        try
        {
        	File f=new File(FileNames.replaceWrongSeparators((String) (parm[0])));
        	// A directory at the path yields false, and so does any exception such as a missing
        	// argument.
        	return (f.exists() && f.isFile());
        }
        catch(Exception e)
        {
            return false;
        }
    }
}
