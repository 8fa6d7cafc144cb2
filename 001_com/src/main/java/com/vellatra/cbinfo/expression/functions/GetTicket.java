/*
 * Expression function that calls the URL in its first argument and returns the first line of the
 * response, trimmed, as a ticket. Unlike GetKMSTicket, it keeps no cache.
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

public class GetTicket  extends AbstractFunction
{
	private static final int CONNECTIONTIMEOUT_IN_SEC = 15;
	
	private  String name   = "GetTicket";	
	
	public String getName()
	{
		return name;
	}
	
	public String getReturnType()
	{
		return "java.lang.String";
	}
	
	public String evaluateString(Object[] parm, ValueInterface v) throws ExprException
	{
		boolean ignoreError = true;
		try {
			String urlString = (String)parm[0];
			// Optional second argument, either a string read with StringUtil.isTrue or a Boolean.
			// It chooses between returning "" and throwing on error, and the default is returning
			// "".
			if(parm.length>1 && parm[1]!=null) {
				if(parm[1] instanceof String) ignoreError = StringUtil.isTrue((String)parm[1]);
				else ignoreError = (Boolean)parm[1];
			}

	        if(urlString==null || urlString.equals("")) {
	        	throw new ExprException(3, "URL is missing");
	        }
	        
	        URL url = new URL(urlString);
	        URLConnection connection = url.openConnection();
	        // Connecting and reading are each limited to 15 seconds.
	        connection.setConnectTimeout(CONNECTIONTIMEOUT_IN_SEC*1000);
	        connection.setReadTimeout(CONNECTIONTIMEOUT_IN_SEC*1000);
	        connection.setUseCaches(false);
	        try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
	        	String ticket = reader.readLine();

	        	// An empty response makes readLine return null, so trim throws and the call falls
	        	// into the error path below.
	        	return ticket.trim(); 	
	        }
		}
		catch(Exception e) {
			// Every failure is logged before the choice between returning "" and rethrowing with
			// code 3.
			ServerLog.logError(this, null, "Error in function 'GetTicket'", e.getMessage(), e);
			if(ignoreError) {
				return "";
			}
			else {
				throw new ExprException(3, "Error in function '" + name +"'. "+e);
			}
		}
		
	}	
}
