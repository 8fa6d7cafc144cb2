/*
 * Reads one datasource and shows it as an admin page. The datasource and optional sessionid
 * parameters go into a two-column input row for a "system" request run through the session. The
 * returned row list is copied, filtered by the "filter" parameter, and sorted with clickable
 * header links. It is then rendered as an escaped HTML table under a back button and filter form.
 */
package com.vellatra.cbinfo.servlet.adminservlet;

import com.vellatra.cbinfo.servlet.CBInfoAdminServlet2;
import com.vellatra.jdaf.pcollection.Column;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vellatra.jdaf.request.pub.SimpleRequest;
import com.vellatra.jdaf.session.client.SessionFacade;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Function Read Datasources
 * 
 */
public class ReadDatasourceHandler extends WebRequestHandler {

	@Override
	public String execute(CBInfoAdminServlet2 caller, HttpServletRequest servreq, HttpServletResponse response, SessionFacade session, String jdafRequest, RoleDefinition role) throws Exception {

		SimpleRequest req = new SimpleRequest("system", jdafRequest);
		StringBuilder sb = new StringBuilder();

		String datasource = servreq.getParameter("datasource");
		String sessionid = servreq.getParameter("sessionid");
		// Only datasource is required; a missing sessionid is passed on as a null column and left
		// out of the title.
		if (datasource == null)
			return "<b>ERROR: Missing \"datasource\" parameter</b>";

		ColumnMetadata[] cm = { new ColumnMetadata("datasource", 5),
				new ColumnMetadata("sessionid", 5) };
		Row row = new Row(new RowMetadata(jdafRequest, cm));
		row.setColumn(0, new Column(datasource));
		row.setColumn(1, new Column(sessionid));
		req.setInput(row);
		RowList rl = (RowList)session.executeRequest(req).getOutput();
		if (rl == null)
			return "<b>ERROR: No datasource found</b>";

		// filterRowList deletes rows and sortRows rewrites column names in place, so both act on
		// this copy.
		rl = rl.copy().toRowList();
		RowListUtils.filterRowList(rl, servreq.getParameter("filter"));
		// Column 1 is the default sort key when the request carries no sortcolumn.
		RowListUtils.sortAndLinkRows(rl, servreq, "1");

		sb.append(HtmlUtils.genBackButton());
		sb.append("<hr/>\n");
		HtmlUtils.genFilterForm(servreq, sb);

		// the title is written unescaped as table caption
		String title = "Datasource " + HtmlUtils.htmlescape(datasource) + ' '
				+ (sessionid != null ? HtmlUtils.htmlescape(sessionid) : "");
		sb.append(HtmlUtils.beginScrollBox());
		RowListUtils.createEscapedHtmlTable(sb, rl, title);
		sb.append(HtmlUtils.endScrollBox());
		return sb.toString();
	}
}
