/*
 * Expression function that fetches a ticket string for a login and password from a fixed ticket
 * service. It caches each ticket per credential pair for about a minute. The cache is shared by
 * all calls on the same instance and is guarded by synchronizing on the map.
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
import java.net.URLEncoder;
import java.util.HashMap;

public class GetKMSTicket  extends AbstractFunction
{
	/**
	 * Lifetime in seconds of the whole cache, which is cleared all at once rather than entry by
	 * entry.
	 */
	private static final int keepTicketInSec = 60;	
	private static final int ConnectionTimeoutInSec = 15;
	
	/**
	 * Time of the last clear. Starting at 0 makes the first call clear the empty map and open the
	 * first window.
	 */
	private long lastCheck = 0;
	
	private  String name   = "GetKMSTicket";	
	private HashMap tickets = new HashMap();
	
	public String getName()
	{
		return name;
	}
	
	public String getReturnType()
	{
		return "java.lang.String";
	}
	
	public String evaluateString(Object[] parm,ValueInterface v) throws ExprException
	{
		boolean ignoreError = true;
		String login = null;
		String password = null;		
		
		try {			
			login = (String)parm[0];
			password = (String)parm[1];				
			// Optional third argument, either a string read with StringUtil.isTrue or a Boolean.
			// When it is absent, errors give an empty string instead of an exception.
			if(parm.length>2 && parm[2]!=null) {
				if(parm[2] instanceof String) ignoreError = StringUtil.isTrue((String)parm[2]);
				else ignoreError = (Boolean)parm[2];
			}

	        if(login==null || login.equals("") || password==null || password.equals("")) {
	        	throw new ExprException(3, "Username or password is not valid.");
	        }
	        
	        String ticket = null;
	        synchronized(tickets) {
	        	// Tilbagestil cachen med max intervaller og ryd den indholdet hvis intervallet udløber
	        	if((System.currentTimeMillis()-lastCheck)/1000>keepTicketInSec) {
	        		if(tickets  == null) tickets  = new HashMap();
	        		else tickets.clear();
					lastCheck = System.currentTimeMillis();
	        	}
	        	// The cache key is login + "/" + password, for example "user/pw".
	        	ticket = (String)tickets.get(login+"/"+password);
	        }
	        
	    	if(ticket==null) {
		        URL url = new URL("http://kortforsyningen.evvania.dk/?request=GetTicket&login="+URLEncoder.encode(login, "UTF-8")+"&password="+URLEncoder.encode(password, "UTF-8"));
		        URLConnection connection = url.openConnection();
		        connection.setConnectTimeout(ConnectionTimeoutInSec*1000);
		        connection.setReadTimeout(ConnectionTimeoutInSec*1000);
		        connection.setUseCaches(false);
		        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
		        try {
		        	// Only the first response line is used, trimmed. The network call runs outside
		        	// the lock, so a slow request does not block cache reads by other calls.
		        	ticket = reader.readLine();
		        } finally {
		        	reader.close();
		        }
		        ticket = ticket.trim();
	        	synchronized(tickets) {		        			    
		        	tickets.put(login+"/"+password, ticket);
	        	}
	    	}

	        return ticket; 	
		}
		catch(Exception e) {
			ServerLog.logError(this, null, "Error in function 'GetKMSTicket'", e.getMessage(), e);			
			synchronized(tickets) {		        			    
				if(login!=null && password!=null) {
					// After a failure an empty string is cached for these credentials. Until the
					// next clear, later calls return "" straight from the cache without contacting
					// the service, even when ignoreError is false.
					tickets.put(login+"/"+password, "");
				}
        	}
			if(ignoreError) {
				return "";
			}
			else {
				throw new ExprException(3, "Error in function '" + name +"'. "+e);
			}
		}
		
	}
}
