/*
 * Checks an expression call's arguments and session, then removes that session and returns null.
 * At least three arguments are required, and only the third one, the session id, is read.
 */
package com.vellatra.cbinfo.expression.functions;

import com.vellatra.cbinfo.session.server.CBInfoSessionManager;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;

public class ImageCache extends AbstractCreateMap {

   public ImageCache() {
      name = "ImageCache";
   }

   @Override
   public String evaluateString(Object[] parm, ValueInterface v) throws ExprException {
      if (parm.length < 3) {
         throw new ExprException("Error in function '" + name + "'. Wrong number of arguments. "+
               "Usage: cachename, imageexpression, sessionid");
      }
      String sessionId = null;
      try {
         // If the third argument is not a string, or the session lookup fails, the error is
         // reported as an ExprException with code 3.
         sessionId = (String) parm[2];
         CBInfoSessionManager.getInstance().getSession(sessionId);
      } catch (Exception e) {
         throw new ExprException(3, "Error in function '" + name + "'. " + e);
      } finally {
         // Once the cast has set sessionId, the session is removed whether or not the lookup
         // worked. Errors from the removal are swallowed, so they cannot replace the lookup error.
         try {
            if (sessionId != null)
               CBInfoSessionManager.getInstance().removeSession(sessionId);
         } catch (Exception e) {
         }
      }

      return null;
   }
}
