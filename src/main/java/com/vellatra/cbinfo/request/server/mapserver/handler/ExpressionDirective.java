/*
 * Writes an expression directive after rewriting it for the target MapServer major version. Each
 * expression is also counted on d2m as either pure ASCII or not.
 */
package com.vellatra.cbinfo.request.server.mapserver.handler;

import com.vellatra.cbinfo.request.server.mapserver.DOM2Mapfile2;
import com.vellatra.cbinfo.request.server.mapserver.ExpressionRewriter;
import com.vellatra.jdaf.log.server.JdafLogger;
import com.tormeria.lib.util.StringUtils;

import org.w3c.dom.Node;

public class ExpressionDirective implements HandlerInterface
{
   public void handle(DOM2Mapfile2 d2m,Node n,int indent)
      throws Exception
      {
      String arg=d2m.getTextTrimmed(n);
      if (arg==null)
         {
         new JdafLogger(ExpressionDirective.class).error("Null argument to Mapserver directive '"+n.getNodeName()+"'");
         d2m.printdirective(indent,n.getNodeName(),"null");
         }
      else
         {
         // The count uses the text as it was read, before rewriting, so it reflects the input
         // rather than the rewritten output.
         if (StringUtils.isAllAscii(arg))
            d2m.countAsciiExpression();
         else
            d2m.countNonAsciiExpression();
         arg=ExpressionRewriter.rewrite(arg,d2m.getMapserverMajor());
         // In dual-encoded mode the expression goes through the unencoded print path; otherwise it
         // goes through printdirective. Unlike the quoting handlers, this one adds no quotes.
         if (d2m.dualencoded)
            d2m.printdirectiveUnencoded(indent,n.getNodeName(),arg);
         else
            d2m.printdirective(indent,n.getNodeName(),arg);
         }
      }
}
