/*
 * Predicate that checks whether a named profile from the global ProfileManager contains a theme of
 * the given name.
 */
package com.vellatra.cbinfo.expression.functions;

import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.request.server.profile.Profile;
import com.vellatra.cbinfo.request.server.profile.ProfileManager;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;

public class ProfileHasTheme extends AbstractPredicateFunction{

	private String name = "ProfileHasTheme";
	
	public String getName (){
		return name;
	}
	
	public boolean evaluateBoolean(Object [] parm, ValueInterface v) throws ExprException{
	
		try {
			// Fewer than two arguments, or an unknown profile, are errors, rethrown below as
			// ExprException code 3 carrying the message.
			if (parm == null || parm.length < 2){
				throw new Exception ("2 parameters 'profile' and 'themename' expected.");
			}
			
			String profileName = (String) parm [0];
			String theme = (String) parm [1];
			
			ProfileManager pm = GlobalRessources.getInstance ().getProfileManager ();
			
			Profile profile = pm.getProfile (profileName);
			
			if (profile == null){
				throw new Exception ("Profile '" + profileName + "' does not exist.");			
			}
			
			// An exception from the theme lookup itself is not an error: it falls through to
			// false, as does a null result.
			try {
				return profile.getThemeByName (theme) != null;				
			} catch (Exception e){
				
			}
			
			return false;
		} catch (Exception e){
			throw new ExprException (3, "Error in function '" + name + "'. " + e);		
		}
	}
}
