package com.vellatra.cbinfo.expression.functions;

import com.vellatra.cbinfo.session.server.CBInfoSessionManager;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;

/**
 * 
 * Code skeleton only: looks up the session, removes it again and returns null.
 *
 */
public class ImageCache extends AbstractCreateMap {

	public ImageCache(){
		name = "ImageCache";
	}
	
	public String evaluateString(Object [] parm, ValueInterface v) throws ExprException{
		
		// At least three arguments are required, but only the third (index 2) is read, as the
		// session id.
		if (parm.length < 3){
			throw new ExprException ("Error in function '" + name + "'. Wrong number of arguments. " +
				"Usage: cachename, imageexpression, sessionid");
		}
		String sessionId = null;

		try {
			sessionId = (String) parm[2];
			CBInfoSessionManager.getInstance ().getSession (sessionId);
						
		} catch (Exception e){ 
		    throw new ExprException (3, "Error in function '" + name + "'. " + e);	
		} finally {
			if (sessionId != null){
				// Removal runs whether or not the lookup succeeded. Its own failures are swallowed
				// so they cannot replace the lookup's exception.
				try { CBInfoSessionManager.getInstance ().removeSession (sessionId);} catch (Exception e2){}			
			}
		}
		
		return null;
	}
}
