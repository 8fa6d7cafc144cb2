/*
 * Writes a block holding raw text: the node name, then the node's untrimmed text indented one
 * level deeper, then end at the node's own depth.
 */
package com.vellatra.cbinfo.request.server.mapserver.handler;

import com.vellatra.cbinfo.request.server.mapserver.DOM2Mapfile2;

import java.io.PrintWriter;

import org.w3c.dom.Node;

public class SectionTextDirective implements HandlerInterface
{
public void handle(DOM2Mapfile2 d2m,Node n,int indent)
   throws Exception
   {
   PrintWriter pw=d2m.getPrintWriter();
   d2m.printIndent(indent);
   pw.print(n.getNodeName());
   pw.print('\n');
   // A null text is skipped without logging, which leaves an empty line between the name and end.
   String arg=d2m.getText(n);
   if (arg!=null)
      pw.print(DOM2Mapfile2.indentText(indent+1,arg));
   pw.print('\n');
   d2m.printIndent(indent);
   pw.print("end\n");
   }
}
