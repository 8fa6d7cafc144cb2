/*
 * Writes a filter directive as a quoted MapServer string, first counting the filter on d2m as
 * ASCII or non-ASCII. SQL literals in the filter are lowercased only when two things hold: the
 * shared classification-lowercase setting is on, and the connection type is postgis in any letter
 * case.
 */
package com.vellatra.cbinfo.request.server.mapserver.handler;

import com.vellatra.cbinfo.global.CBInfoParam;
import com.vellatra.cbinfo.request.server.mapserver.DOM2Mapfile2;
import com.vellatra.cbinfo.request.server.mapserver.MapServerUtils;
import com.vellatra.jdaf.log.server.JdafLogger;
import com.tormeria.lib.util.StringUtils;

import org.w3c.dom.Node;

public class FilterDirective implements HandlerInterface
{   
public void handle(DOM2Mapfile2 d2m,Node n,int indent)
   throws Exception
   {
   String arg=d2m.getTextTrimmed(n);
   if (arg==null)
      {
      new JdafLogger(FilterDirective.class).error("Null argument to Mapserver directive '"+n.getNodeName()+"'");
      d2m.printdirective(indent,n.getNodeName(),"null");
      }
   else
      {
      if (StringUtils.isAllAscii(arg))
         d2m.countAsciiFilter();
      else
         d2m.countNonAsciiFilter();

      // With the setting on but any other connection type, the filter text is written as read.
      if (CBInfoParam.getBooleanValue("cbinfo.mapserver.classification.lowercase"))
         {
         if ("postgis".equalsIgnoreCase(d2m.getConnectionType()))
            {
            // lowercase the SQL literals for PostGIS connections
            arg=StringUtils.sqlLowercase(arg);
            }
         }
      // Quoting comes last, so it wraps the possibly lowercased text.
      d2m.printdirective(indent,n.getNodeName(),MapServerUtils.quoteMapserverString(arg,d2m.getMapserverMajor()));
      }
   }
}
