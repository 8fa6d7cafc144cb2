package com.vellatra.cbinfo.servlet.adminservlet;

import com.vellatra.cbinfo.global.CBInfoParam;
import com.vellatra.cbinfo.servlet.CBInfoAdminServlet2;
import com.vellatra.jdaf.session.client.SessionFacade;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Shows the SSM SFS configuration cache file (sfs_conf_cache.xml).
 */
public class SFSConfCacheHandler extends WebRequestHandler
{
	@Override
	public String execute(CBInfoAdminServlet2 caller, HttpServletRequest servreq,	HttpServletResponse response, SessionFacade session, String jdafRequest, RoleDefinition role) throws Exception
	{
		// The file path comes from parameter "cbinfo.sfs.conf.cache.path". The optional "filter"
		// request parameter is passed through to the viewer.
		String cachepath = AdminServletUtils.externalizePathName(CBInfoParam.getStringValue("cbinfo.sfs.conf.cache.path"));

		return AdminServletUtils.showTextFileNoBackButtonRefresh(session,servreq,cachepath,servreq.getParameter("filter"));
	}

}
