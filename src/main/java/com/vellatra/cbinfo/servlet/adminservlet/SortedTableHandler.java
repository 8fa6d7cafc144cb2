package com.vellatra.cbinfo.servlet.adminservlet;

import com.vellatra.cbinfo.servlet.CBInfoAdminServlet2;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.request.pub.SimpleRequest;
import com.vellatra.jdaf.session.client.SessionFacade;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SortedTableHandler extends WebRequestHandler {

	@Override
	public String execute(CBInfoAdminServlet2 caller, HttpServletRequest servreq, HttpServletResponse res, SessionFacade session, String jdafRequest, RoleDefinition role) throws Exception {
		StringBuilder sb = new StringBuilder();
		HtmlUtils.genFilterForm(servreq, sb);
		return sortedTableHandler(sb, servreq, res, session, jdafRequest, role, "", "1").toString();
	}
	
	/** Return the result of calling the jdafRequest on the session as
	 *  an HTML table, but without sorting the table
	 */
	public static StringBuilder unsortedTableHandler(StringBuilder sb, HttpServletRequest servreq, HttpServletResponse res, SessionFacade session, String jdafRequest, RoleDefinition role, String title) throws Exception {
		return sortedTableHandler(sb, servreq, res, session, jdafRequest, role, title, null);
	}


	/** Return the result of calling the jdafRequest on the session as
	 *  an HTML table, ordered on the column suggested by the caller
	 */
	public static StringBuilder sortedTableHandler(StringBuilder sb, HttpServletRequest servreq, HttpServletResponse res, SessionFacade session, String jdafRequest, RoleDefinition role, String title, String sortcolumn) throws Exception {
		SimpleRequest req = new SimpleRequest("system", jdafRequest);
		// Filtering happens before the table is escaped and sorted. Returns the builder it was
		// passed.
		RowList rl = (RowList)(session.executeRequest(req).getOutput());
		RowListUtils.filterRowList(rl, servreq.getParameter("filter"));
		RowListUtils.genEscapedSortedTable(sb, servreq, rl, title, sortcolumn);
		return sb;
	}
}
