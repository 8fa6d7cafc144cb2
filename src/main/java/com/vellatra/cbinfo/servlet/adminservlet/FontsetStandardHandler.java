/*
 * Answers an admin request by showing the file named by the cbinfo.mapserver.fontset.standard
 * parameter; only that key differs from the generated-fontset handler, and AdminServletUtils does
 * the path externalization and text display.
 */
package com.vellatra.cbinfo.servlet.adminservlet;

import com.vellatra.cbinfo.global.CBInfoParam;
import com.vellatra.cbinfo.servlet.CBInfoAdminServlet2;
import com.vellatra.jdaf.session.client.SessionFacade;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FontsetStandardHandler extends WebRequestHandler {

    @Override
    public String execute(final CBInfoAdminServlet2 caller,final HttpServletRequest servreq, final HttpServletResponse response,final SessionFacade session, final String jdafRequest,final RoleDefinition role) throws Exception {
        final String sitelogpath = AdminServletUtils.externalizePathName(CBInfoParam.getStringValue("cbinfo.mapserver.fontset.standard"));
        // A missing filter parameter arrives as null and is passed on unchanged.
        return AdminServletUtils.showTextFile(session,servreq,sitelogpath,servreq.getParameter("filter"));
    }
}
