/*
 * Shows the text file configured under cbinfo.admin.isapi.urimap.path, passing the value through
 * AdminServletUtils.externalizePathName and returning the page that AdminServletUtils.showTextFile
 * builds from it.
 */
package com.vellatra.cbinfo.servlet.adminservlet;

import com.vellatra.cbinfo.global.CBInfoParam;
import com.vellatra.cbinfo.servlet.CBInfoAdminServlet2;
import com.vellatra.jdaf.session.client.SessionFacade;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class IsapiUrimapHandler extends WebRequestHandler {

	@Override
	public String execute(
			CBInfoAdminServlet2 caller,
			HttpServletRequest servreq,
			HttpServletResponse response,
			SessionFacade session,
			String jdafRequest,
			RoleDefinition role) throws Exception {

		String sitelogpath = AdminServletUtils.externalizePathName(CBInfoParam.getStringValue("cbinfo.admin.isapi.urimap.path"));
		// The filter parameter is forwarded as is, so a request without one passes null to
		// showTextFile.
		return AdminServletUtils.showTextFile(session, servreq, sitelogpath, servreq.getParameter("filter"));
	}

}
