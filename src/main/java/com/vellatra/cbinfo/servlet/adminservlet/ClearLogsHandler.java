/*
 * Runs the given request text as a "system" request on the session, then redirects the browser
 * back to this servlet with the command set to spatialmaplog and returns no page content.
 */
package com.vellatra.cbinfo.servlet.adminservlet;

import com.vellatra.cbinfo.servlet.CBInfoAdminServlet2;
import com.vellatra.jdaf.request.pub.SimpleRequest;
import com.vellatra.jdaf.session.client.SessionFacade;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Handler to clear the SpatialMap log.
 */
public class ClearLogsHandler extends WebRequestHandler {
    public ClearLogsHandler() {
    }
    
    public String execute(CBInfoAdminServlet2 caller,
                          HttpServletRequest servreq, HttpServletResponse response,
                          SessionFacade session, String jdafRequest, RoleDefinition role)
                throws Exception {
        // The request runs before the redirect is built, so the target page sees its effect; if
        // executeRequest throws, the exception leaves execute and no redirect is sent.
        SimpleRequest req = new SimpleRequest("system", jdafRequest);
        session.executeRequest(req);
        // Redirect to the SpatialMap log.
        String redirect = QueryStringEncoder.genNewQueryString(servreq,
                                                               new AVP[] {
                                                                new AVP("command",
                                                                "spatialmaplog")
                                                               });
        // getRequestURL excludes the incoming query string, so only the newly built one is used.
        response.sendRedirect(servreq.getRequestURL() + "?" + redirect);
        // The redirect is the whole response, so there is no body text.
        return "";
    }
}
