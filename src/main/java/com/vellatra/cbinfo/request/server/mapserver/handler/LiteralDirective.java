/*
 * Writes a directive's trimmed text without adding quotes. When d2m.lowercasefields is set, field
 * references in the text are lowercased first.
 */
package com.vellatra.cbinfo.request.server.mapserver.handler;

import com.vellatra.cbinfo.request.server.mapserver.DOM2Mapfile2;
import com.vellatra.cbinfo.request.server.mapserver.MapServerUtils;
import com.vellatra.jdaf.log.server.JdafLogger;

import org.w3c.dom.Node;

public class LiteralDirective implements HandlerInterface
{
   public void handle(DOM2Mapfile2 d2m,Node n,int indent)
      throws Exception
      {
      String arg=d2m.getTextTrimmed(n);
      if (arg==null)
         {
         new JdafLogger(ConditionalQuotedDirective.class).error("Null argument to Mapserver directive '"+n.getNodeName()+"'");
         d2m.printdirective(indent,n.getNodeName(),"null");
         }
      else
         {
         // Only field references are rewritten. The rest of the text, including any quotes it
         // already carries, reaches printdirective as written.
         if (d2m.lowercasefields)
            arg=MapServerUtils.lowercaseFieldReferences(arg);
         d2m.printdirective(indent,n.getNodeName(),arg);
         }
      }
}
