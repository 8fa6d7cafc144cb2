/*
 * Renders the admin servlet's data source listing as an HTML table, optionally limited to one
 * session, or shows one of the listed source files as text. The system request named by
 * jdafRequest runs with a one-column input row that carries the sessionid parameter. Its row list
 * supplies data source, source file and endpoint columns. Each cell gets link HTML through a
 * ColumnReplacement, then the list is filtered, sorted with "1" as the sort column and written in
 * a scroll box below the filter form.
 */
package com.vellatra.cbinfo.servlet.adminservlet;

import com.vellatra.cbinfo.global.GlobalRessources;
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

public class DatasourcesHandler extends WebRequestHandler {
	
	/**
	 * Column indexes into each result row; the three ColumnReplacement objects below are bound to
	 * these positions.
	 */
	public static final int DATASOURCECOLUMN = 0;
	
	public static final int SOURCEFILECOLUMN = 1;
	
	public static final int ENDPOINTCOLUMN = 2;
	
	@Override
	public String execute(CBInfoAdminServlet2 caller, HttpServletRequest servreq, HttpServletResponse response,
			SessionFacade session, String jdafRequest, RoleDefinition role) throws Exception {
		// The configured WEB-INF directory is externalized the same way as the source paths, so
		// stripPathPrefix compares like with like.
		String webinf = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.webinf.dir");
		webinf = AdminServletUtils.externalizePathName(webinf);
		
		SimpleRequest req = new SimpleRequest("system", jdafRequest);
		 
		StringBuilder sb = new StringBuilder();
		String sessionid = servreq.getParameter("sessionid");

		// The input row holds the sessionid parameter exactly as received, which is null when the
		// page is not session-specific.
		ColumnMetadata[]cm = { new ColumnMetadata("sessionid", 5) };
		Row row = new Row(new RowMetadata(jdafRequest, cm));
		row.setColumn(0, new Column(sessionid));
		req.setInput(row);

		RowList rl = (RowList)session.executeRequest(req).getOutput();
		
		String showfile = servreq.getParameter("showfile");
		// A showfile request is served only when it equals the externalized path of some row's
		// source file. Otherwise the error below is returned and no listing is built.
		if (showfile != null) {
			for (int i = 0; i < rl.size(); i++) {
				Row r = rl.row(i);
				String srcfile = r.column(SOURCEFILECOLUMN).toString();
				if (srcfile != null && showfile.equals(AdminServletUtils.externalizePathName(srcfile)))
					return AdminServletUtils.showTextFile(session, servreq, showfile, servreq.getParameter("filter"));
			}
			return "<b>ERROR: File not found</b>";
		}
		
		ColumnReplacement datasrccol = new ColumnReplacement(rl, DATASOURCECOLUMN);
		ColumnReplacement srcfilecol = new ColumnReplacement(rl, SOURCEFILECOLUMN);
		ColumnReplacement endpointcol = new ColumnReplacement(rl, ENDPOINTCOLUMN);

		for (int i = 0; i < rl.size(); i++) {
			Row r = rl.row(i);
			
			String datasource = r.column(DATASOURCECOLUMN).toString();
			if (datasource !=null) {
				// With a sessionid, data source links use the readdatasource command and carry the
				// sessionid along; without one they use the datasource command.
				String op = sessionid != null ? "readdatasource":"datasource";
				AVP[] kvps;
				if (sessionid!=null)
					kvps = new AVP[] {
						new AVP("command", op), 
						new AVP("datasource", datasource),
						new AVP("sessionid", sessionid)
				};
				else
					kvps = new AVP[] {
						new AVP("command", op), 
						new AVP("datasource", datasource)
					};
				String url = servreq.getRequestURI() + "?"
						+ QueryStringEncoder.genNewQueryString(servreq, kvps);
				 datasrccol.setReplacement(i, HtmlUtils.makeLink(url, datasource));
			}
			else {
				// A row with no data source name gets placeholder text instead of a link.
				r.column(DATASOURCECOLUMN).set("--- name missing ---");
			}
			
			 String src = r.column(SOURCEFILECOLUMN).toString();
			 if (src != null && src.length()>0) {
				 src = AdminServletUtils.externalizePathName(src);
				 AVP[] add = { new AVP("showfile", src) };
					// The link text is stripPathPrefix(webinf, src), with the full externalized
					// path as the tooltip; that shortened text is also given to the replacement.
					String url = servreq.getRequestURI() + "?"
							+ QueryStringEncoder.genNewQueryString(servreq, add, "filter");
					String pathprefix = AdminServletUtils.stripPathPrefix(webinf, src);
					srcfilecol.setReplacement(i, HtmlUtils.makeLinkTooltip(url, pathprefix, src), pathprefix);
			 }
			 
			 
			String endpoint = r.column(ENDPOINTCOLUMN).toString();
			if (endpoint != null) {
				AVP[] kvps = { new AVP("command", "endpoint"), new AVP("endpoint", endpoint) };
				String url = servreq.getRequestURI() + "?"
						+ QueryStringEncoder.genNewQueryString(servreq, kvps);
				endpointcol.setReplacement(i, HtmlUtils.makeLink(url, endpoint));
			}
		}
		// The replacements are built against the row indexes of the list before filtering and
		// sorting, and they are handed to filterRowList together with it.
		RowListUtils.filterRowList(rl, servreq.getParameter("filter"), datasrccol, srcfilecol,endpointcol);
		RowListUtils.sortAndLinkRows(rl, servreq, "1");
		
		// The back button appears only in the per-session view, and the session id is HTML-escaped
		// before it goes into the title.
		if (sessionid!= null) {
			sb.append(HtmlUtils.genBackButton());
			sb.append("<hr/>\n");	
		}
		HtmlUtils.genFilterForm(servreq, sb);
		String title = "Data Sources";
		if (sessionid!=null)
			title = title + " for session " + HtmlUtils.htmlescape(sessionid);
		sb.append(HtmlUtils.beginScrollBox());
		RowListUtils.createRawHtmlTable(sb, rl, title);
		sb.append(HtmlUtils.endScrollBox());

		return sb.toString();
	}	
}
