/*
 * Fetches a ticket string from a remote HTTP service for a login and password, and caches it per
 * credential pair. The cache is an instance field shared by all calls and guarded by synchronizing
 * on the map. It is emptied as a whole once the window has passed, rather than entry by entry.
 * Failures are cached too, as a marker string, so repeated calls in the same window skip the
 * network.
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
import java.util.regex.Pattern;

public class GetKMSTicket extends AbstractFunction
{
	private static final int keepTicketInSec=60;
	/**
	 * Used for both the connect and the read timeout, converted to milliseconds (5000).
	 */
	private static final int ConnectionTimeoutInSec=5;
	private static final String BASE_URL="http://kortforsyningen.evvania.dk/service?request=GetTicket";
	private static final String ERROR_RESPONSE="_ticket_not_available_";

	private long lastCheck=0;
	private String name="GetKMSTicket";
	private HashMap tickets=new HashMap();
	private Pattern nonValidTicket=Pattern.compile(".*<.*");

    public String getName() {
       return name;
    }
   
    public String getReturnType() {
       return "java.lang.String";
    }


    public String evaluateString(Object[] parm, ValueInterface v) throws ExprException {
	
    	// Errors return ERROR_RESPONSE by default; an optional third argument, given as a string
    	// or a Boolean, can make them throw instead.
    	boolean ignoreError=true;
    	String login=null,password=null;
    	
    	try {
    		login=(String)parm[0];
    		password=(String)parm[1];
    		
    		if (parm.length>2 && parm[2]!=null)
    		{
    			if (parm[2] instanceof String) ignoreError=StringUtil.isTrue((String)parm[2]);
    			else ignoreError=(Boolean)(parm[2]);
    		}
    		
    		// This check throws inside the try, so with the default flag empty credentials also
    		// come back as ERROR_RESPONSE and are cached.
    		if (login==null || login.equals("") || password==null || password.equals(""))
    			throw new ExprException(3, "Username or password is not valid.");
    			
    		String ticket=null;
    		

    		// Get ticket from cache.
    		synchronized (tickets) {
    			
				// Check if map tickets should be cleared
				if ((System.currentTimeMillis()-lastCheck)/1000>=keepTicketInSec)
				{
					if (tickets==null) tickets=new HashMap();
					else tickets.clear();
					
					lastCheck=System.currentTimeMillis();
				}

				ticket=(String)tickets.get(login+"/"+password);
    		}
    		
    		// Get a new ticket
    		if (ticket==null)
    		{
				// The network call runs outside the lock, so two concurrent misses for the same
				// pair may both fetch; the later put wins.
				URL url = new URL(BASE_URL+"&login="+URLEncoder.encode(login, "UTF-8")+"&password="+URLEncoder.encode(password, "UTF-8"));
				URLConnection connection = url.openConnection();
		        connection.setConnectTimeout(1000*ConnectionTimeoutInSec);
		        connection.setReadTimeout(1000*ConnectionTimeoutInSec);
		        connection.setUseCaches(false);
		        BufferedReader reader=new BufferedReader(new InputStreamReader(connection.getInputStream()));		        
		        try {
		        	ticket=reader.readLine();
		        } finally {
		        	reader.close();
		        }
		        // A response with no line leaves ticket null, so this throws and takes the error
		        // path.
		        ticket=ticket.trim();
		        
		        synchronized (tickets) {
			        // A response containing '<' anywhere is rejected.
			        if (nonValidTicket.matcher(ticket).matches()) throw new Exception("Returned ticket does not match a valid pattern: '"+ticket+"'");
		        	tickets.put(login+"/"+password, ticket);		        	
		        }
    		}
    		
    		return ticket;
    	}
    	catch(Exception e)
    	{    		    		
    		ServerLog.logError(this, null, "Error in function 'GetKMSTicket'", e.getMessage(), e);
    		
    		// Put the error response in the cache,
    		// so the process is interrupted for the timeout period and the next call
			// immediately returns the error response.
    		synchronized (tickets){
    			// Later calls in the same window get this marker from the cache as a normal
    			// result, without logging and whatever their flag says.
    			if (login!=null && password!=null) tickets.put(login+"/"+password, ERROR_RESPONSE);
    		}
    		
    		if (ignoreError) return ERROR_RESPONSE;
    		else	throw new ExprException(3,"Error in function '" + name + "'. " + e) ;
    	}        
    }
}
