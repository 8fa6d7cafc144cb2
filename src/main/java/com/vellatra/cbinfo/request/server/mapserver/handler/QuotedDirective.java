/*
 * Writes a directive whose trimmed text is always quoted as a MapServer string, using the quoting
 * rules for d2m's MapServer major version.
 */
package com.vellatra.cbinfo.request.server.mapserver.handler;

import com.vellatra.cbinfo.request.server.mapserver.DOM2Mapfile2;
import com.vellatra.cbinfo.request.server.mapserver.MapServerUtils;
import com.vellatra.jdaf.log.server.JdafLogger;

import org.w3c.dom.Node;

public class QuotedDirective implements HandlerInterface
{
   public void handle(DOM2Mapfile2 d2m,Node n,int indent)
      throws Exception
      {
      String arg=d2m.getTextTrimmed(n);
      if (arg==null)
         {
         new JdafLogger(QuotedDirective.class).error("Null argument to Mapserver directive '"+n.getNodeName()+"'");
         // In the null case the word null is written unquoted, unlike a real argument. The error
         // log names the node so its source element can be found.
         d2m.printdirective(indent,n.getNodeName(),"null");
         }
      else
         {
         // the argument is always quoted, numeric tokens too
         d2m.printdirective(indent,n.getNodeName(),MapServerUtils.quoteMapserverString(arg,d2m.getMapserverMajor()));
         }
      }
}
