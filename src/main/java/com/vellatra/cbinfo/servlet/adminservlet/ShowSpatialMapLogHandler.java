/*
 * Shows the tail of the SpatialMap log, or only its exception entries for the error variant of the
 * command. Query parameters are turned into a row limit and a filter and sent to the
 * "spatialmaplog" system request. Its result carries the rows plus matching and total line counts.
 * The page has an optional rotate button, the filter form, buttons for preset row counts, a
 * summary line and the log table. In the table, numeric level values are replaced by level names.
 */
package com.vellatra.cbinfo.servlet.adminservlet;

import com.vellatra.cbinfo.request.server.system.SystemJDAFResult;
import com.vellatra.cbinfo.servlet.CBInfoAdminServlet2;
import com.vellatra.jdaf.log.pub.Logger;
import com.vellatra.jdaf.pcollection.Column;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.PComposite;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vellatra.jdaf.request.pub.SimpleRequest;
import com.vellatra.jdaf.session.client.SessionFacade;
import com.tormeria.lib.util.Pluralize;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ShowSpatialMapLogHandler extends WebRequestHandler {

	/**
	 * Upper bound on rows requested; also the value used when no valid count is given.
	 */
	private static final int MAXROWS = 2000;	// hard limit
	
	@Override
	public String execute(CBInfoAdminServlet2 caller, HttpServletRequest servreq, HttpServletResponse res,
			SessionFacade session, String jdafRequest, RoleDefinition role) throws Exception {
		StringBuilder sb = new StringBuilder();
		
		String type = "log";
		String errors = "";
		String lastfirst = "";
		// The error variant changes the wording of the page and forces the request filter to
		// "Exception" further down.
		if ( jdafRequest.equals("showspatialmaplogerrors") ) {
			type = "error log";
			errors = " N exceptions";
			lastfirst = "";
		}
	
		// The rotate button appears only on the plain log view and only for roles with privilege
		// 4. Its link is the current URL with command replaced by clearspatialmaplog.
		if ( jdafRequest.equals("spatialmaplog") && role.hasPrivilege(4) ) {
			AVP[] replace = { new AVP("command", "clearspatialmaplog") };
			String querystring = servreq.getRequestURI() + "?" + QueryStringEncoder.genNewQueryString(servreq, replace);
	        sb.append(HtmlUtils.genButtonHref("rotatelog", "Rotate Log", querystring, "Rotates the SpatialMap log, starting a new empty log file.\u00A0 All previous log files are still available under \"SpatialMap Logs\"."));
	        sb.append("\n<br/>\n");
		}
		
		String filter = servreq.getParameter("filter");		
		// An empty filter counts as none, so null is sent and the summary omits "matching".
		if ( filter != null && filter.length() == 0)
			filter = null;
		
		String lastlinesstr = servreq.getParameter("lastlines");
		long lastlines = 0;
		// Worked cases: "50" gives 50; "abc" gives 0 via the catch; "-5" is clamped to 0; 0 and
		// "3000" then both become MAXROWS (2000).
		if ( lastlinesstr != null ) {
			try {
				lastlines = Long.parseLong(lastlinesstr);
			}
			catch (NumberFormatException ex) {
				// Do nothing, leave lastlines at 0
			}
			if ( lastlines < 0 )
				lastlines = 0;
		}
		if ( lastlines == 0 || lastlines > MAXROWS)
			lastlines = MAXROWS;
		
		HtmlUtils.genFilterForm(servreq, sb);
		
		int[] choices = { 5, 10, 25, 50, 100, 200, 500, 1000 }; 
		sb.append("<b>Show last" + errors + "</b> ");
		for ( int choice : choices ) {		
			String url = QueryStringEncoder.genQueryStringWithContext(servreq, new AVP("lastlines", "" + choice));
			sb.append(HtmlUtils.genButtonCommand("" + choice, "" + choice, url, "Show the last " + choice + " matching log entries from the current log"));
			sb.append(" ");
		}
		// "Max" drops the lastlines parameter, so the next request falls back to MAXROWS.
		String url = QueryStringEncoder.genQueryStringWithContext(servreq,null, "lastlines");
		sb.append(HtmlUtils.genButtonCommand("max", "Max", url, "Show as many of the last matching log entries from the current log as possible"));		
		sb.append("\n<br/>\n");
		
		 // Positional index of these is also important
        ColumnMetadata[] cm = { new ColumnMetadata("lastlines", 4),
                                new ColumnMetadata("filter", 5) };
        SimpleRequest req = new SimpleRequest("system", "spatialmaplog");			
		Row row = new Row(new RowMetadata(jdafRequest, cm));
		// For errors, "Exception" replaces the user's filter in column 1, and the user's filter is
		// applied locally further down instead.
		row.setColumn(0, new Column(lastlines));
		if ( jdafRequest.equals("showspatialmaplogerrors") )
			row.setColumn(1, new Column("Exception"));
		else
			row.setColumn(1, new Column(filter));
		req.setInput(row);
		
		// The result holds the rows, the matching count and the total count; isError() reports any error
		SystemJDAFResult res2 = (SystemJDAFResult)(session.executeRequest(req).getOutput());
		// The error message is escaped before being shown as the whole page body, replacing
		// everything built so far.
		if ( res2.isError() )
    		return "<b>" + HtmlUtils.htmlescape(res2.getErrorMessage()) + "</b>\n";
		// Expected composite layout: index 0 holds the rows, index 1 the matching count and index
		// 2 the total line count.
		PComposite pc = (PComposite)(res2.getResult());
		RowList rl = (RowList)(pc.get(0));
		long matching = ((Column)(pc.get(1))).toLong();
		long total = ((Column)(pc.get(2))).toLong();

		// Looked up before sortAndLinkRows turns the column names into sort links
		int loglevelfield = rl.getMetadata().columnIndex("Level");
		// For the error view, the session id and stack trace columns exchange both their titles
		// and their cell contents, so each value appears at the other's position.
		if ( jdafRequest.equals("showspatialmaplogerrors") ) {
			int jdafsessionidcol = rl.getMetadata().columnIndex("JDAF sessionid");
			int stacktracecol = rl.getMetadata().columnIndex("Stack trace");
			String jdafsessionidtitle = rl.getMetadata().column(jdafsessionidcol).getName();
			String stacktracetitle = rl.getMetadata().column(stacktracecol).getName();
			// Swap the column titles
			rl.getMetadata().column(jdafsessionidcol).setName(stacktracetitle);
			rl.getMetadata().column(stacktracecol).setName(jdafsessionidtitle);
			for ( int i = 0; i < rl.size(); i++ ) {
				Row r = rl.row(i);
				String jdafsessionid = r.column(jdafsessionidcol).toString();
				String stacktrace = r.column(stacktracecol).toString();
				// Swap the column contents
				r.column(jdafsessionidcol).set(stacktrace);
				r.column(stacktracecol).set(jdafsessionid);
			}
			// Because the server matched on "Exception", the local filter can leave fewer rows
			// than "matching". For example, 3 rows shown of 40 matching.
			RowListUtils.filterRowList(rl, filter);
			RowListUtils.sortAndLinkRowsDontSort(rl, servreq, "1");
		}
		else
			RowListUtils.sortAndLinkRowsDontSort(rl, servreq, "1");

		// lastfirst is appended between the entry word and " of ". The word "matching" appears
		// only when a user filter is set.
		sb.append("Showing the last " + rl.size() + " " + type + " " + Pluralize.plural_ies("entry",rl.size()) + lastfirst + 
				  " of " + matching + (filter != null ? " matching" : "") + " (" + Pluralize.plural_s(total,"line") + " in log)<br/>\n\n");
		
		// Escaping happens before the level cells are rewritten, so the span markup inserted next
		// is kept as HTML.
		RowListUtils.htmlEscapeRowList(rl);
		
		for ( int i = 0; i < rl.size(); i++ ) {
			Row r = rl.row(i);
			try {
				// A numeric level such as 3 becomes its name from Logger.getLevelName, with the
				// number kept in the tooltip. Non-numeric cells are left as they are.
				int level = Integer.parseInt(r.column(loglevelfield).toString());
				r.column(loglevelfield).set("<span title=\"" + level + "\">" + Logger.getLevelName(level) + "</span>");
			}
			catch (NumberFormatException e) { }	// If not a number, don't lookup-name the level
		}
		
		sb.append(HtmlUtils.beginScrollBox());
		RowListUtils.createRawHtmlTableOmitCount(sb, rl, null);
		sb.append(HtmlUtils.endScrollBox());
		
		return sb.toString();
	}
}
