/*
 * Writes a nested mapfile block: a blank line, then the node name, then its attributes and
 * children one level deeper, closed by end at the original depth. Each attribute is sent to the
 * handler that d2m returns for its name, so attributes become directives inside the block.
 */
package com.vellatra.cbinfo.request.server.mapserver.handler;

import com.vellatra.cbinfo.request.server.mapserver.DOM2Mapfile2;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class SectionDirective implements HandlerInterface
{
public void handle(DOM2Mapfile2 d2m,Node n,int indent)
   throws Exception
   {
   d2m.getPrintWriter().print('\n');
   d2m.printIndent(indent);
   d2m.getPrintWriter().print(n.getNodeName());
   d2m.getPrintWriter().print('\n');
   indent++;
   NamedNodeMap attr=n.getAttributes();
   // getAttributes can return null, and that case counts as zero attributes.
   int len=(attr==null?0:attr.getLength());
   for (int i=0;i<len;i++)
      {
      Node node=attr.item(i);
      HandlerInterface handler=d2m.getElementHandler(node.getNodeName());
      handler.handle(d2m,node,indent);
      }
   // Attributes are written before child elements. dump is given only the first child.
   Node child=n.getFirstChild();
   if (child!=null)
      d2m.dump(child,indent);
   // Restoring the depth before writing end lines it up with the opening name.
   indent--;
   d2m.printIndent(indent);
   d2m.getPrintWriter().print("end\n");
   }
}
