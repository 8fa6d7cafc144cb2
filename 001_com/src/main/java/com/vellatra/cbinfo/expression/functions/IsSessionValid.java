/*
 * Expression predicate that tells whether a session id names a live session. The session manager's
 * stored state must exist, must not be marked invalid and must not be expired.
 */
package com.vellatra.cbinfo.expression.functions;

import com.vellatra.cbinfo.session.server.CBInfoServerSession;
import com.vellatra.cbinfo.session.server.CBInfoSessionManager;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;

public class IsSessionValid extends AbstractPredicateFunction {

   private String name = "isSessionValid";

   public String getName() {
      return name;
   }

   public boolean evaluateBoolean(Object[] parm, ValueInterface v) throws ExprException {

      // Exactly one argument, the session id, is accepted. Any other count raises an error instead
      // of returning false.
      if (parm.length != 1) {
         throw new ExprException("Error in function '" + name + "'. Wrong number of arguments. " +
               "Usage: sessionid");
      }

      String sessionid = (String) parm[0];
      // Failures inside the session manager or the session checks become ExprException code 3
      // instead of false.
      try {
        CBInfoSessionManager sm = CBInfoSessionManager.getInstance();
        CBInfoServerSession ses = sm.getSessionState(sessionid);
        if (ses == null) {
           return false;
        }
        else if (ses.isInvalid()) {
           return false;
        }
        else if (!ses.isExpired()) {
           return true;
        }
        else {
           return false;
        }
      } catch (Exception e) {
         throw new ExprException(3, "Error in function '" + name + "'. " + e);
      }
   }
}
