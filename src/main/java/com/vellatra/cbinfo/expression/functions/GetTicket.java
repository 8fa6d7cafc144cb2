/*
 * Reads the first line from a caller-supplied URL and returns it trimmed, as a ticket string.
 * Nothing is cached, so every evaluation makes one HTTP request.
 */
package com.vellatra.cbinfo.expression.functions;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.expression.functions.AbstractFunction;
import com.vellatra.jdaf.global.StringUtil;
import com.vellatra.jdaf.log.server.ServerLog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

public class GetTicket extends AbstractFunction
{
	private static final int CONNECTIONTIMEOUT_IN_SEC=15;
	private String name="GetTicket";

	public String getName() {
		return name;
	}
	
	public String getReturnType() {
	   return "java.lang.String";
	}

	
	public String evaluateString(Object[] parm, ValueInterface v) throws ExprException {
	
	String urlString;
	// Errors return an empty string by default; an optional second argument, given as a string or
	// a Boolean, makes them throw instead.
	boolean ignoreError=true;
	
	try {
		urlString=(String)parm[0];

		if (parm.length>1 && parm[1]!=null)
		{
			if (parm[1] instanceof String) ignoreError=StringUtil.isTrue((String)parm[1]);
			else ignoreError=(Boolean)(parm[1]);
		}
		
		// The flag is parsed before this check, so a missing URL also yields "" unless the caller
		// asked for errors to throw.
		if (urlString==null || urlString.equals("")) throw new ExprException(3, "URL is missing");
		
		URL url = new URL(urlString);
		URLConnection connection = url.openConnection();
        // Both timeouts are 15 seconds, given in milliseconds (15000).
        connection.setConnectTimeout(1000*CONNECTIONTIMEOUT_IN_SEC);
        connection.setReadTimeout(1000*CONNECTIONTIMEOUT_IN_SEC);
        connection.setUseCaches(false);
		BufferedReader reader=new BufferedReader(new InputStreamReader(connection.getInputStream()));		        
		try {
			String ticket=reader.readLine();		        
			// An empty response makes readLine return null, which throws here and takes the error
			// path; the reader is closed either way.
			return ticket.trim();		        
		} finally {
			reader.close();
		}
	}
	catch(Exception e)
	{    		    		
		ServerLog.logError(this, null, "Error in function 'GetTicket'", e.getMessage(), e);
		if (ignoreError) return "";
		else throw new ExprException(3,"Error in function '" + name + "'. " + e) ;
	}        
	}
}
