/*
 * Writes a classification directive as a quoted MapServer string. When the global
 * classification-lowercase setting is on, the text is lowercased first.
 */
package com.vellatra.cbinfo.request.server.mapserver.handler;

import com.vellatra.cbinfo.global.CBInfoParam;
import com.vellatra.cbinfo.request.server.mapserver.DOM2Mapfile2;
import com.vellatra.cbinfo.request.server.mapserver.MapServerUtils;
import com.vellatra.jdaf.log.server.JdafLogger;

import org.w3c.dom.Node;

public class ClassificationDirective implements HandlerInterface
{   
public void handle(DOM2Mapfile2 d2m,Node n,int indent)
   throws Exception
   {
   String arg=d2m.getTextTrimmed(n);
   if (arg==null)
      {
      new JdafLogger(ClassificationDirective.class).error("Null argument to Mapserver directive '"+n.getNodeName()+"'");
      // A missing argument is logged and still written as the bare word null, so the output keeps
      // a line for the directive.
      d2m.printdirective(indent,n.getNodeName(),"null");
      }
   else
      {
      // lower case the classes when configured to do so
      if (CBInfoParam.getBooleanValue("cbinfo.mapserver.classification.lowercase"))
         arg=arg.toLowerCase();
      // Lowercasing happens before quoting, so the quoting is applied to the lowered text. How the
      // string is quoted depends on the MapServer major version that d2m reports.
      d2m.printdirective(indent,n.getNodeName(),MapServerUtils.quoteMapserverString(arg,d2m.getMapserverMajor()));
      }
   }
}
