/*
 * Shows a text file whose path comes from the configuration value cbinfo.admin.sfs.config.path,
 * passing the request's "filter" parameter on to the shared text-file page.
 */
package com.vellatra.cbinfo.servlet.adminservlet;

import com.vellatra.cbinfo.global.CBInfoParam;
import com.vellatra.cbinfo.servlet.CBInfoAdminServlet2;
import com.vellatra.jdaf.session.client.SessionFacade;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SFSConfigHandler extends WebRequestHandler
{
	@Override
	public String execute(CBInfoAdminServlet2 caller, HttpServletRequest servreq,	HttpServletResponse response, SessionFacade session, String jdafRequest, RoleDefinition role) throws Exception
	{
		// The configured value goes through externalizePathName before it is used as a path.
		String confpath = AdminServletUtils.externalizePathName(CBInfoParam.getStringValue("cbinfo.admin.sfs.config.path"));

		return AdminServletUtils.showTextFileNoBackButtonRefresh(session,servreq,confpath,servreq.getParameter("filter"));
	}

}
