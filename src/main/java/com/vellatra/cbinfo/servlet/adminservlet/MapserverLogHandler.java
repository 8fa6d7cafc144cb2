/*
 * Shows the MapServer log through a "system" request: the request's optional "filter" parameter is
 * sent as the only input column, and the returned row is formatted as a text page by
 * formatTextFileNoBackButtonRefresh.
 */
package com.vellatra.cbinfo.servlet.adminservlet;

import com.vellatra.cbinfo.servlet.CBInfoAdminServlet2;
import com.vellatra.jdaf.pcollection.Column;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vellatra.jdaf.request.pub.SimpleRequest;
import com.vellatra.jdaf.session.client.SessionFacade;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MapserverLogHandler extends WebRequestHandler
{
   @Override
   public String execute(  CBInfoAdminServlet2 caller,
                           HttpServletRequest servreq, 
                           HttpServletResponse response,
                           SessionFacade session,
                           String jdafRequest, 
                           RoleDefinition role) throws Exception
   {
      SimpleRequest req = new SimpleRequest("system",jdafRequest);
      // Generate request specific input
      ColumnMetadata[] cm = { new ColumnMetadata("filter", 5)};
      Row row = new Row(new RowMetadata(jdafRequest,cm));
      // getParameter returns null when the parameter is absent, and that null is stored as the
      // column value.
      row.setColumn(0,new Column(servreq.getParameter("filter")));
      req.setInput(row);
      
      Row res = (Row)session.executeRequest(req).getOutput();
      // A null output is turned into an error message instead of being passed to the formatter.
      if(res == null)
         return "<b>ERROR: Unable to read MapServer log</b>";
      
      return AdminServletUtils.formatTextFileNoBackButtonRefresh(servreq,res).toString();
   }
}
