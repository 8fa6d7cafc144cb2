/*
 * Predicate that is true when the global ProfileManager returns a profile for the name given in
 * the first argument.
 */
package com.vellatra.cbinfo.expression.functions;

import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.request.server.profile.ProfileManager;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;

public class ProfileDefined extends AbstractPredicateFunction{

	private String name = "ProfileDefined";
	
	public String getName (){
		return name;
	}
	
	public boolean evaluateBoolean(Object [] parm, ValueInterface v) throws ExprException{
		// Every exception, from a missing argument to a failing lookup, is turned into false.
		try {
			ProfileManager pm = GlobalRessources.getInstance ().getProfileManager ();
			return pm.getProfile ((String) parm [0]) != null;	
		} catch (Exception e){
			return false;
		}
	}
}
