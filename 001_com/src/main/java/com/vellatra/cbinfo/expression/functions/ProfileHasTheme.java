/*
 * Expression predicate that is true when a named profile from the global profile manager contains
 * a theme with the given name.
 */
package com.vellatra.cbinfo.expression.functions;

import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.request.server.profile.Profile;
import com.vellatra.cbinfo.request.server.profile.ProfileManager;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;

public class ProfileHasTheme extends AbstractPredicateFunction {

   private String name = "ProfileHasTheme";

   public String getName() {
      return name;
   }

   public boolean evaluateBoolean(Object[] parm, ValueInterface v) throws ExprException {
      try {
         // Fewer than two arguments, or an unknown profile, is an error wrapped as ExprException
         // code 3, not false.
         if ((parm == null) || (parm.length < 2))
            throw new Exception("2 parameters 'profile' and 'themename' expected.");
         // Both arguments must be strings. Other types fail the cast and are reported as errors.
         String profileName = (String) parm[0];
         String theme = (String) parm[1];

         ProfileManager pm = GlobalRessources.getInstance().getProfileManager();
         Profile profile = pm.getProfile(profileName);
         if (profile == null)
            throw new Exception("Profile '" + profileName + "' does not exist.");
         // Only the theme lookup itself is guarded here. If it throws, the result is false rather
         // than an error.
         try {
            return profile.getThemeByName(theme) != null;
         } catch (Exception e) {
            // theme lookup failed: treated as not present in profile
         }
         return false;

      } catch (Exception e) {
         throw new ExprException(3, "Error in function '" + name + "'. " + e);
      }
   }
}
