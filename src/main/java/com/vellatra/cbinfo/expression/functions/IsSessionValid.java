/*
 * Predicate that reports whether a session id names a live session: it is false when the session
 * manager has no state for the id, or when that state is marked invalid or expired.
 */
package com.vellatra.cbinfo.expression.functions;

import com.vellatra.cbinfo.session.server.CBInfoServerSession;
import com.vellatra.cbinfo.session.server.CBInfoSessionManager;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;

public class IsSessionValid extends AbstractPredicateFunction{

	private String name = "isSessionValid";
	
	public String getName (){
		return name;
	}
	
	public boolean evaluateBoolean(Object [] parm, ValueInterface v) throws ExprException{
		
		if (parm.length != 1){
			throw new ExprException ("Error in function '" + name + "'. Wrong number of arguments. " +
				"Usage: sessionid");
		}
		
		// The cast sits outside the try, so a non-String argument surfaces as ClassCastException
		// rather than as an ExprException.
		String sessionid = (String) parm [0];
		
		try {
			CBInfoServerSession state = CBInfoSessionManager.getInstance ().getSessionState (sessionid);
		
			if (state == null){
				return false;			
			}
			
			if (state.isInvalid ()){
				return false;
			}
			
			if (state.isExpired ()){
				return false;			
			}
			
			return true;
			
		} catch (Exception e){
		    throw new ExprException (3, "Error in function '" + name + "'. " + e);	
		}
	}
}
