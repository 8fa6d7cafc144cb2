/*
 * Sends jdafRequest through the session as a SimpleRequest tagged "system" and renders its
 * PComposite output as HTML. Every RowList but the last becomes a plain table without a count. The
 * last one, headed "Details", is filtered by the request's filter parameter, sorted and linked,
 * and follows a filter form.
 */
package com.vellatra.cbinfo.servlet.adminservlet;

import com.vellatra.cbinfo.servlet.CBInfoAdminServlet2;
import com.vellatra.jdaf.pcollection.PComposite;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.request.pub.SimpleRequest;
import com.vellatra.jdaf.session.client.SessionFacade;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LoadTimesHandler extends WebRequestHandler {

	@Override
	public String execute(
			CBInfoAdminServlet2 caller,
			HttpServletRequest servreq,
			HttpServletResponse response,
			SessionFacade session,
			String jdafRequest,
			RoleDefinition role) throws Exception {

		SimpleRequest req = new SimpleRequest("system", jdafRequest);

		StringBuilder sb = new StringBuilder();

		// The casts here and below expect a PComposite whose elements are all RowLists; any other
		// type makes execute throw ClassCastException.
		PComposite pc = (PComposite) session.executeRequest(req).getOutput();

		// output all RowLists except the last one
		for (int i = 0; i < pc.size() - 1; i++) {
			RowList rl = (RowList) pc.get(i);
			RowListUtils.createEscapedHtmlTableOmitCount(sb, rl, rl.getName());
		}

		sb.append("<hr/>\n");

		// output last one with a filter form
		sb.append(HtmlUtils.wrapElementLn("h3", "Details"));
		// With a single element the loop above writes nothing, and that element becomes the
		// details table.
		RowList details = ((RowList) pc.get(pc.size() - 1));
		RowListUtils.filterRowList(details, servreq.getParameter("filter"));
		RowListUtils.sortAndLinkRows(details, servreq, "1");
		// The form is appended to sb before the table, so it appears above it.
		HtmlUtils.genFilterFormNoFocus(servreq, sb);
		RowListUtils.createEscapedHtmlTable(sb, details);

		return sb.toString();
	}
}
