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

/**
 * Retrieves and dumps a list of statistics pertaining to page usage.
 */
public class PageStatHandler extends RequestStatsHandler
{
	/* The RowList column which contains the filename of the XML response */
	private static final int XMLFILECOLUMN = 10;

	/* The RowList column which contains the pagedef */
	private static final int PAGEDEFCOLUMN = 11;

	@Override
	public String execute(CBInfoAdminServlet2 caller, HttpServletRequest servreq, HttpServletResponse httpserv, SessionFacade session, String jdafRequest, RoleDefinition role) throws Exception
	{
		StringBuilder sb = new StringBuilder();

		/*
		 * Set the CBInfo parameter to enable/disable tracing.  The query must
		 * also contain the parameter redirect to tell the servlet to redirect
		 * this URL minus xmlresplog and redirect.
		 */
		String xmlresplog = servreq.getParameter("xmlresplog");
		// Only "on" or "off" (any case) is accepted, and only with privilege 4. The value is
		// stored as "true" or "false" under cbinfo.tracelastresponse.
		if (xmlresplog != null) {
			if (!role.hasPrivilege(4))
				return "<b>ACCESS DENIED</b>";

			/* Ensure the parameter is ON/OFF */
			boolean tracing;
			if (xmlresplog.equalsIgnoreCase("on"))
				tracing = true;
			else if (xmlresplog.equalsIgnoreCase("off"))
				tracing = false;
			else
				return "<b>xmlresplog must be ON or OFF</b>";

			/* Set the parameter */
			SimpleRequest setparamreq = new SimpleRequest("system", "setparam");
			setparamreq.setInput(SetParamHandler.setParamArgument("cbinfo.tracelastresponse", "" + tracing));
			session.executeRequest(setparamreq);

			/* Redirect to remove xmlresplog parameter */
			String querycontext = QueryStringEncoder.genNewQueryString(servreq, null, "xmlresplog", "redirect");
			httpserv.sendRedirect(servreq.getRequestURL() + "?" + querycontext);
			// The redirect has already been sent, so no page body is returned.
			return "";
		}

		/* If we have the action privilege (4), display some buttons */
		if (role.hasPrivilege(4)) {
			String querycontext = AdminServletUtils.genQueryContext(servreq);
			sb.append(new CommandButton("Clear Statistics", "Clear page statistics", "pagestatsreset").genHtml(querycontext));

			/* A button to display the XML responses */
			sb.append(" ");
			boolean tracing = GlobalRessources.getInstance().getCBInfoParam().getLocalBooleanValue("cbinfo.tracelastresponse");
			// The button always offers the opposite of the current tracing state.
			AVP[] params = new AVP[]{
					new AVP("xmlresplog", tracing ? "off" : "on"),
					new AVP("redirect", ""),
			};
			sb.append(new CommandButton((tracing ? "Stop" : "Start") + " XML Response Logging",
					"Save the XML responses of page requests, available under \"XML Response (last call)\"",
					"pagestats", QueryStringEncoder.encode(params)).genHtml(querycontext));
		}

		SimpleRequest req = new SimpleRequest("system", jdafRequest);

		/* Execute request */
		RowList rl = (RowList)session.executeRequest(req).getOutput();

		/* Special case: just show the XML file */
		String showfile = servreq.getParameter("showfile");
		// showfile is honoured only if it equals a non-empty XML filename in the current
		// statistics. Rows without a file never match.
		if (showfile != null) {
			/* Check if the selected file is valid */
			for (int i = 0; i < rl.size(); i ++) {
				Row r = rl.row(i);
				String xmlfile = r.column(XMLFILECOLUMN).toString();
				if (xmlfile == null || xmlfile.length() == 0)
					continue;
				if (showfile.equals(xmlfile)) {
					/* Create a new request for opening the file from the cache */
					SimpleRequest showreq = new SimpleRequest("system", "xmlfileremovefromcache");
					ColumnMetadata[] cm = new ColumnMetadata[]{new ColumnMetadata("file", 5)};
					Row row = new Row(new RowMetadata("xmlfileremovefromcache", cm));
					row.setColumn(0, new Column(showfile));
					showreq.setInput(row);
					// The output of this request is the text shown to the user.
					return HtmlUtils.wrapTextInScrollBoxPre(session.executeRequest(showreq).getOutput().toString());
				}
			}
			return "<b>ERROR: File not found</b>";
		}

		/* Filter the rows */
		HtmlUtils.genFilterForm(servreq, sb);
		RowListUtils.filterRowList(rl, servreq.getParameter("filter"));

		/* Hide columns we don't want to display and which would take up space */
		if (!role.hasPrivilege(4))
			for (int i = 0; i < rl.size(); i ++) {
				Row r = rl.row(i);
				r.column(8).set("--hidden--");
				r.column(9).set("--hidden--");
				r.column(XMLFILECOLUMN).set("--hidden--");
				r.column(PAGEDEFCOLUMN).set("--hidden--");
			}

		RowListUtils.sortAndLinkRows(rl, servreq);
		// Escaping must come before the <pre> wrapper and the links below are added, or that
		// markup would be escaped as well.
		RowListUtils.htmlEscapeRowList(rl);

		/* Alter the pagedef column so it is formatted as HTML text */
		for (int i = 0; i < rl.size(); i ++) {
			Row r = rl.row(i);
			r.column(PAGEDEFCOLUMN).set("<pre>\n" + r.column(PAGEDEFCOLUMN).toString() + "\n</pre>\n");
		}

		/* Add the link to the XML file if it's given */
		if (role.hasPrivilege(4)) {
			for (int i = 0; i < rl.size(); i ++) {
				Row r = rl.row(i);
				String filename = r.column(XMLFILECOLUMN).toString();
				if (filename != null && filename.length() > 0) {
					// This URL is built from scratch, so it carries only command and showfile. The
					// filename is URL-encoded.
					String url = servreq.getRequestURI() + "?"
							+ "command" + "=" + "pagestats"
							+ "&" + "showfile" + "=" + URLParamEncoder.encode(filename);
					r.column(XMLFILECOLUMN).set(HtmlUtils.makeLink(url, "View XML response"));
				} else
					r.column(XMLFILECOLUMN).set("N/A");
			}
		}

		/* Print table in a fixed-size scrollable div */
		sb.append(HtmlUtils.beginScrollBox());
		RowListUtils.createRawHtmlTable(sb, rl, "Page Statistics");
		sb.append(HtmlUtils.endScrollBox());

		return sb.toString();
	}
}
