/*
 * Sets a local JDAF parameter from a key/value input pair and returns the previous value as a
 * Column. It returns null without changing anything when the key is hidden or read-only.
 */
package com.vellatra.cbinfo.request.server.system;

import com.vellatra.jdaf.global.JDAFParam;
import com.vellatra.jdaf.pcollection.Column;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.request.pub.SimpleRequest;

public class SystemSetParam extends SystemRequest 
{
   @Override
   public PCollection execute(SimpleRequest req) throws Exception
   {
      String key = req.getInput().toRow().column(0).toString();
      String value = req.getInput().toRow().column(1).toString();
      // Test if property is readonly or hidden property
      if (!JDAFParam.getInstance().getLocalParameters().isHidden(key) &&
          !JDAFParam.getInstance().getLocalParameters().isReadonly(key))
      {
         // The old value is read before the write so the caller can see what was replaced.
         String old = JDAFParam.getStringValue(key);
         JDAFParam.setStringValue(key, value);
         return new Column(old);
      }
      return null;
   }
}
