/*
 * Passes the request's type parameter to the JDAF request named by the caller, as the single
 * column of a row named wmscacheclear. It returns the result's text wrapped in a pre block. The
 * parameter is passed as read, so when it is absent the column holds null.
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
 * Handler for COMMAND_WMSCACHECLEAR 
 * The parameter "type" selects what to clear.
 */
public class WMSCacheClearHandler extends WebRequestHandler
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

    String type = servreq.getParameter("type");

    ColumnMetadata[] cm = new ColumnMetadata[] { new ColumnMetadata("type",5) };
    Row row = new Row(new RowMetadata("wmscacheclear",cm));
    row.setColumn(0,new Column(type));

    req.setInput(row);

    // The whole output object is converted with toString, so the page shows whatever text form the
    // server result provides.
    return HtmlUtils.wrapTextInPreBlock(session.executeRequest(req).getOutput().toString());

  } // execute

} // WMSCacheClearHandler
