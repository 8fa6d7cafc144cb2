/*
 * Runs the admin page's request text through the user's session as a "system" SimpleRequest and
 * returns the output as a bold HTML fragment.
 */
package com.vellatra.cbinfo.servlet.adminservlet;

import com.vellatra.cbinfo.servlet.CBInfoAdminServlet2;
import com.vellatra.jdaf.request.pub.SimpleRequest;
import com.vellatra.jdaf.session.client.SessionFacade;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SimpleRequestHandler extends WebRequestHandler {

    /** {@inheritDoc} */
    @Override
    public String execute(CBInfoAdminServlet2 caller, HttpServletRequest servreq, HttpServletResponse response, SessionFacade session,
            String jdafRequest, RoleDefinition role) throws Exception {
        SimpleRequest req=new SimpleRequest("system",jdafRequest);
        String res=(session.executeRequest(req).getOutput()).toString();
        // Escaping makes any markup in the request output show as text instead of being rendered
        // into the admin page.
        return "<b>" + HtmlUtils.htmlescape(res) + "</b>\n";
    }
}
