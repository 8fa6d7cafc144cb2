/*
 * Shows the custom map server fontset file named by the cbinfo.mapserver.fontset.custom parameter
 * as text, after externalizing its path, with the request's filter applied.
 */
package com.vellatra.cbinfo.servlet.adminservlet;

import com.vellatra.cbinfo.global.CBInfoParam;
import com.vellatra.cbinfo.servlet.CBInfoAdminServlet2;
import com.vellatra.jdaf.session.client.SessionFacade;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FontsetCustomHandler extends WebRequestHandler
{
	@Override
	public String execute(CBInfoAdminServlet2 caller, HttpServletRequest servreq, HttpServletResponse response, SessionFacade session, String jdafRequest, RoleDefinition role) throws Exception
	{
		String sitelogpath = AdminServletUtils.externalizePathName(CBInfoParam.getStringValue("cbinfo.mapserver.fontset.custom"));
		return AdminServletUtils.showTextFile(session, servreq, sitelogpath, servreq.getParameter("filter"));
	}
}
