/*
 * Renders a page from the request named by jdafRequest, which is run against the "system" service.
 * Its RowList is narrowed by the request's "filter" parameter and shown as a sorted, escaped table
 * below a filter form that does not take keyboard focus. On Windows a second request fetches the
 * code page, which is wrapped in a one-row Name/Value RowList and appended as a separate table.
 */
package com.vellatra.cbinfo.servlet.adminservlet;

import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.servlet.CBInfoAdminServlet2;
import com.vellatra.jdaf.pcollection.Column;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vellatra.jdaf.request.pub.SimpleRequest;
import com.vellatra.jdaf.session.client.SessionFacade;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class EnvironmentHandler extends WebRequestHandler {
	public EnvironmentHandler() {
		super();
	}

	@Override
	public String execute(CBInfoAdminServlet2 caller, HttpServletRequest servreq, HttpServletResponse response,
			SessionFacade session, String jdafRequest, RoleDefinition role) throws Exception {
		StringBuilder sb = new StringBuilder();
		SimpleRequest req = new SimpleRequest("system", jdafRequest);
		RowList rl = (RowList) session.executeRequest(req).getOutput();
		// Filtering runs before the table is generated, so only the remaining rows reach the
		// output, and the form repeats the current filter text in its input field.
		RowListUtils.filterRowList(rl, servreq.getParameter("filter"));
		HtmlUtils.genFilterFormNoFocus(servreq, sb);
		RowListUtils.genEscapedSortedTable(sb, servreq, rl, null, "1");

		if (GlobalRessources.isWindows()) {
			req = new SimpleRequest("system", "windowscodepage");
			Column cl = (Column) session.executeRequest(req).getOutput();

			ColumnMetadata[] cm = new ColumnMetadata[]{new ColumnMetadata("Name", 5), new ColumnMetadata("Value", 5)};
			RowMetadata rm = new RowMetadata(req.getOperationName(), cm);
			rl = rm.createRowList();
			RowListUtils.addRow(rl, new String[]{"Windows Codepage", cl.toString()});
			// Two line breaks separate the code page table from the main table above it.
			sb.append("<br/>\n<br/>\n");
			RowListUtils.createEscapedHtmlTableOmitCount(sb, rl, null);
		}
		return sb.toString();
	}
}
