/*
 * Shows the site log file named by the "cbinfo.admin.sitelog.path" parameter, with the path
 * externalised and the file rendered by AdminServletUtils.showTextFile using the request's filter.
 */
package com.vellatra.cbinfo.servlet.adminservlet;

import com.vellatra.cbinfo.global.CBInfoParam;
import com.vellatra.cbinfo.servlet.CBInfoAdminServlet2;
import com.vellatra.jdaf.session.client.SessionFacade;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SiteLogHandler extends WebRequestHandler {

	@Override
	public String execute(CBInfoAdminServlet2 caller, HttpServletRequest servreq, HttpServletResponse res, SessionFacade session, String jdafRequest, RoleDefinition role) throws Exception {
		String sitelogpath = AdminServletUtils.externalizePathName(CBInfoParam.getStringValue("cbinfo.admin.sitelog.path"));
		return AdminServletUtils.showTextFile(session, servreq, sitelogpath, servreq.getParameter("filter"));
	}

}
