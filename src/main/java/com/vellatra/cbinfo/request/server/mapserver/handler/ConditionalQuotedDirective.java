/*
 * Picks one of two other handlers from the argument's first character. Text that already starts
 * with a single or double quote is passed on unchanged through LiteralDirective. Any other text is
 * quoted through QuotedDirective.
 */
package com.vellatra.cbinfo.request.server.mapserver.handler;

import com.vellatra.cbinfo.request.server.mapserver.DOM2Mapfile2;
import com.vellatra.jdaf.log.server.JdafLogger;

import org.w3c.dom.Node;

public class ConditionalQuotedDirective implements HandlerInterface
{
   /**
    * Shared instances that hold no state. Each delegate reads the node's text again for itself, so
    * only the node is handed on.
    */
   protected static final LiteralDirective literalcommand=new LiteralDirective();
   protected static final QuotedDirective quotedcommand=new QuotedDirective();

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
         // Only the first character is tested; the rest of the string, including its last
         // character, is not examined.
         if ( (arg.startsWith("'")) || (arg.startsWith("\"")) )
            {
            literalcommand.handle(d2m,n,indent);
            }
         else
            {
            quotedcommand.handle(d2m,n,indent);
            }
         }
      }
}
