/*
 * Runs the JDAF request named by the caller with no input and ignores its output. It then
 * redirects to the current URL with command set to wmsstats, so the browser lands on the
 * statistics page. The empty string returned is the body, since the page comes from the redirect
 * target.
 */
package com.vellatra.cbinfo.servlet.adminservlet;

import com.vellatra.cbinfo.servlet.CBInfoAdminServlet2;
import com.vellatra.jdaf.request.pub.SimpleRequest;
import com.vellatra.jdaf.session.client.SessionFacade;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Handler for COMMAND_WMSSTATISTICSRESET
 * This handler does not have any params.
 */
public class WMSStatsResetHandler extends WebRequestHandler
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

    session.executeRequest(req);

    // redirect to wms statistics
    String querycontext = QueryStringEncoder.genNewQueryString(servreq,new AVP("command","wmsstats"));
    response.sendRedirect(servreq.getRequestURL() + "?" + querycontext);
    return "";

  } // execute


} // WMSStatsResetHandler
