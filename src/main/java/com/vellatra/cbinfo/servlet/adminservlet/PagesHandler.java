/*
 * Fetches the pages list from a "system" service request and renders it as a filterable, sortable
 * HTML table inside a scroll box, with the filter form above it.
 */
package com.vellatra.cbinfo.servlet.adminservlet;

import com.vellatra.cbinfo.servlet.CBInfoAdminServlet2;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.request.pub.SimpleRequest;
import com.vellatra.jdaf.session.client.SessionFacade;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PagesHandler extends WebRequestHandler
{
	// ------------------------------------------------------------------------
	// Instance methods

	@Override
    public String execute (CBInfoAdminServlet2 caller, HttpServletRequest servreq, HttpServletResponse response, SessionFacade session, String jdafRequest, RoleDefinition role) throws Exception
    {
		SimpleRequest req = new SimpleRequest("system", jdafRequest);
		StringBuilder sb = new StringBuilder();
		// The copy below keeps the in-place filtering and sorting from changing the list object
		// that the session returned.
		RowList rl = (RowList) session.executeRequest(req).getOutput();

		// Work on a copy of the RowList
		rl = rl.copy().toRowList();

		// Filter, link, create the table, and return the result
		RowListUtils.filterRowList(rl, servreq.getParameter("filter"));
		RowListUtils.sortAndLinkRows(rl, servreq, "1");

		// The filter form is appended before the scroll box opens, so it sits outside the scrolled
		// table area.
		HtmlUtils.genFilterForm(servreq, sb);
		sb.append(HtmlUtils.beginScrollBox());
		RowListUtils.createRawHtmlTable(sb, rl);
		sb.append(HtmlUtils.endScrollBox());
		return sb.toString();
	}
}
