/*
 * Deletes the WMS cache directory named by the dir request parameter. The name is sent as the
 * single column of a wmscachedelete row to the JDAF request the caller names, and the result's
 * text is returned in a pre block. When dir is missing, an error fragment is returned without
 * contacting the server.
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

/**
 * Handler for COMMAND_WMSCACHEDELETE 
 * This handler has one argument "dir" which is the name of the directory to delete.
 */
public class WMSCacheDeleteHandler extends WebRequestHandler
{
  public String execute(CBInfoAdminServlet2 caller,
                        HttpServletRequest servreq,
                        HttpServletResponse response,
                        SessionFacade session,
                        String jdafRequest,
                        RoleDefinition role)
    throws Exception
  {
    SimpleRequest req = new SimpleRequest("system",jdafRequest);

    String dir = servreq.getParameter("dir");
    // Only a null dir is rejected; an empty string is still sent as the directory name.
    if(dir == null)
    {
      return "<b>Missing dir parameter</b>";
    }

    ColumnMetadata[] cm = new ColumnMetadata[] { new ColumnMetadata("dir",5) };
    Row row = new Row(new RowMetadata("wmscachedelete",cm));
    row.setColumn(0,new Column(dir));

    req.setInput(row);

    return HtmlUtils.wrapTextInPreBlock(session.executeRequest(req).getOutput().toString());

  } // execute

} // WMSCacheDeleteHandler
