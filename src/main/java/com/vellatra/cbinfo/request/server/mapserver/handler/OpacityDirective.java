/*
 * Writes an opacity-style directive. An integer argument is written as a plain number, and
 * anything else is treated as an expression whose field references may be lowercased. Integers at
 * or below THRESHOLD log a caution, but the value is still written.
 */
package com.vellatra.cbinfo.request.server.mapserver.handler;

import com.vellatra.cbinfo.request.server.mapserver.DOM2Mapfile2;
import com.vellatra.cbinfo.request.server.mapserver.MapServerUtils;
import com.vellatra.jdaf.log.server.JdafLogger;

import org.w3c.dom.Node;

public class OpacityDirective implements HandlerInterface
{
   /**
    * 0 logs an invisibility caution, 1 to 3 log a near-invisibility caution, and 4 or more log
    * nothing.
    */
   protected static final int THRESHOLD=3;
   
   public void handle(DOM2Mapfile2 d2m,Node n,int indent)
      throws Exception
      {
      String arg=d2m.getTextTrimmed(n);
      if (arg==null)
         {
         new JdafLogger(OpacityDirective.class).error("Null argument to Mapserver directive '"+n.getNodeName()+"'");
         d2m.printdirective(indent,n.getNodeName(),"null");
         }
      else
         {
         int value=0;
         try
            {
            // A negative number such as -5 parses, fails the zero test and, being at most 3, logs
            // the near-invisibility caution.
            value=Integer.parseInt(arg);
            // numeric token, check if opacity is zero or very low and issue warning
            if (value==0)
               new JdafLogger(OpacityDirective.class).caution(n.getNodeName().toUpperCase()+" argument makes layer invisible ('"+arg+"')");
            else if (value<=THRESHOLD)
               new JdafLogger(OpacityDirective.class).caution(n.getNodeName().toUpperCase()+" argument leads to near-invisibility ('"+arg+"')");
            d2m.printdirective(indent,n.getNodeName(),arg);
            }
         catch (NumberFormatException nfe)
            {
            // Text that parseInt rejects, such as 50.5 or a field reference, lands here and is
            // written unquoted.
            if (d2m.lowercasefields)
               arg=MapServerUtils.lowercaseFieldReferences(arg);
            d2m.printdirective(indent,n.getNodeName(),arg);
            }
         }
      }
}
