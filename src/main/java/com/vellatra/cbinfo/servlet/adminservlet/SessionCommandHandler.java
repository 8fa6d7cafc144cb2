/*
 * Runs a per-session system command (the request named by jdafRequest) for the session id given in
 * the request and then redirects the browser back to the listing page. The page to return to is
 * named by the "redirect" parameter, which SessionsHandler puts on its remove, abort, filter and
 * mark links. Because the response is a redirect, the returned HTML body is empty.
 */
package com.vellatra.cbinfo.servlet.adminservlet;

import com.vellatra.cbinfo.servlet.CBInfoAdminServlet2;
import com.vellatra.jdaf.pcollection.Column;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vellatra.jdaf.request.pub.SimpleRequest;
import com.vellatra.jdaf.session.client.SessionFacade;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SessionCommandHandler extends WebRequestHandler   {

	@Override
	public String execute(CBInfoAdminServlet2 caller, HttpServletRequest servreq, HttpServletResponse res, SessionFacade session, String jdafRequest, RoleDefinition role) throws Exception {
		SimpleRequest req = new SimpleRequest("system", jdafRequest);
		
		String sessionid = servreq.getParameter("sessionid");
		// A missing sessionid returns inline error HTML without running any request or
		// redirecting. An empty string is not caught here and is sent on.
		if ( sessionid==null )
			return "<b>ERROR: Missing 'sessionid' parameter</b>";
		
		// Builds a one-column input row with the session id in column 0, under row metadata named
		// after the command itself.
		ColumnMetadata[] cm = { new ColumnMetadata("sessionid", 5) };			
		Row row = new Row(new RowMetadata(jdafRequest, cm));
		row.setColumn(0, new Column(sessionid));
		req.setInput(row);
		
		session.executeRequest(req);	// Don't collect any result
		AVP[] add = { new AVP("command", servreq.getParameter("redirect")) };	// Back to the calling page
		String[] remove = { "sessionid", "redirect"};
		// The new query string is built from the current request with "command" set to the
		// redirect value and "sessionid" and "redirect" passed for removal. The reloaded listing
		// page therefore does not carry the session command again.
		res.sendRedirect(servreq.getRequestURL() + "?" + QueryStringEncoder.genNewQueryString(servreq, add, remove));		
		// Returns an empty body because the response has already been answered with sendRedirect.
		return "";
	}
}
