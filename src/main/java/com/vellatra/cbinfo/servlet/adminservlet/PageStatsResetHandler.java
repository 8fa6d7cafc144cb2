/*
 * Runs the system request, then redirects the browser to the same URL with command=pagestats, so
 * the statistics page reloads. The returned empty string adds no page content.
 */
package com.vellatra.cbinfo.servlet.adminservlet;

import com.vellatra.cbinfo.servlet.CBInfoAdminServlet2;
import com.vellatra.jdaf.request.pub.SimpleRequest;
import com.vellatra.jdaf.session.client.SessionFacade;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Clears page statistics
 */
public class PageStatsResetHandler extends WebRequestHandler
{
	@Override
	public String execute(CBInfoAdminServlet2 caller, HttpServletRequest servreq, HttpServletResponse httpserv, SessionFacade session, String jdafRequest, RoleDefinition role) throws Exception
	{
		SimpleRequest req = new SimpleRequest("system", jdafRequest);
		// The request's output is not read.
		session.executeRequest(req);

		String querycontext = QueryStringEncoder.genNewQueryString(servreq, new AVP("command", "pagestats"));
		// getRequestURL carries no query string, so the rebuilt query is appended after "?".
		httpserv.sendRedirect(servreq.getRequestURL() + "?" + querycontext);
		return "";
	}
}
