/*
 * Runs the system request named by jdafRequest, which returns a RowList with one row per module.
 * If the query carries showfile, it returns that file's text only when the name equals the readme
 * or language file of some row, and an error otherwise. Without showfile, both file columns become
 * links back to this page that add showfile. The table is then filtered, sorted, escaped and
 * rendered inside a scroll box.
 */
package com.vellatra.cbinfo.servlet.adminservlet;

import com.vellatra.cbinfo.servlet.CBInfoAdminServlet2;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.request.pub.SimpleRequest;
import com.vellatra.jdaf.session.client.SessionFacade;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Retrieves some details about all modules in the system.  In particular, this
 * shows the readme file for each module.
 */
public class ModulesHandler extends WebRequestHandler
{
	/* The RowList columns which contain the readme and language filenames */
	private static final int READMEFILECOLUMN = 3;
	/**
	 * Column indexes into each module row; the showfile check and the link building both read
	 * these two columns.
	 */
	private static final int LANGFILECOLUMN = 5;

	@Override
	public String execute(CBInfoAdminServlet2 caller, HttpServletRequest servreq, HttpServletResponse httpserv, SessionFacade session, String jdafRequest, RoleDefinition role) throws Exception
	{
		SimpleRequest req = new SimpleRequest("system", jdafRequest);

		StringBuilder sb = new StringBuilder();

		/* Execute request */
		RowList rl = (RowList)session.executeRequest(req).getOutput();

		/* Special case: just show the desired file */
		String showfile = servreq.getParameter("showfile");
		// Only a name that some row lists in column 3 or 5 reaches showTextFile, so the shown
		// files are limited to those the server reports.
		if (showfile != null) {
			for (int i = 0; i < rl.size(); i ++) {
				Row r = rl.row(i);
				String readmefile = r.column(READMEFILECOLUMN).toString();
				if (showfile.equals(readmefile))
					return AdminServletUtils.showTextFile(session, servreq, showfile, servreq.getParameter("filter"));
				String langfile = r.column(LANGFILECOLUMN).toString();
				if (showfile.equals(langfile))
					return AdminServletUtils.showTextFile(session, servreq, showfile, servreq.getParameter("filter"));
			}
			// Reached when no row names the requested file, including when the row list is empty.
			return "<b>ERROR: File not found</b>";
		}

		/* Replace the specified columns with buttons */
		ColumnReplacement readme = new ColumnReplacement(rl, READMEFILECOLUMN);
		ColumnReplacement lang = new ColumnReplacement(rl, LANGFILECOLUMN);
		for (int i = 0; i < rl.size(); i ++) {
			Row r = rl.row(i);
			String readmefile = r.column(READMEFILECOLUMN).toString();
			if (readmefile != null && readmefile.length() > 0) {
				AVP[] add = {new AVP("showfile", readmefile)};
				String url = servreq.getRequestURI() + "?" + QueryStringEncoder.genNewQueryString(servreq, add, "filter");
				// The basename is the visible link text and the full path becomes the tooltip.
				String basename = AdminServletUtils.basename(readmefile);
				readme.setReplacement(i, HtmlUtils.makeLinkTooltip(url, basename, readmefile), basename);
			}
			String langfile = r.column(LANGFILECOLUMN).toString();
			if (langfile != null && langfile.length() > 0) {
				AVP[] add = {new AVP("showfile", langfile)};
				String url = servreq.getRequestURI() + "?" + QueryStringEncoder.genNewQueryString(servreq, add, "filter");
				String basename = AdminServletUtils.basename(langfile);
				lang.setReplacement(i, HtmlUtils.makeLinkTooltip(url, basename, langfile), basename);
			}
		}

		/* Filter and sort the table */
		RowListUtils.filterRowList(rl, servreq.getParameter("filter"), readme, lang);
		// Column "1" is the sort column passed in.
		RowListUtils.sortAndLinkRows(rl, servreq, "1");
		RowListUtils.htmlEscapeRowList(rl, 3, 5);

		/* Generate form */
		HtmlUtils.genFilterForm(servreq, sb);
		sb.append(HtmlUtils.beginScrollBox());
		RowListUtils.createRawHtmlTable(sb, rl, "Modules");
		sb.append(HtmlUtils.endScrollBox());

		return sb.toString();
	}
}
