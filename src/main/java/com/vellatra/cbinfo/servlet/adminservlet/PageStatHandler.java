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

/** Generates the page statistics table.
 */
public class PageStatHandler extends RequestStatsHandler
{
	// ------------------------------------------------------------------------
	// Constants

	private static final int PARAMCOLUMN = 9;

	private static final int XMLFILECOLUMN = 11;

	private static final int PAGEDEFCOLUMN = 12;  // add wrapping <pre> tag

	// ------------------------------------------------------------------------
	// Instance methods

	/** Lists the page statistics, and handles switching XML response logging
	 * and viewing saved XML responses. */
	@Override
    public String execute(CBInfoAdminServlet2 caller, HttpServletRequest servreq, HttpServletResponse response, SessionFacade session, String jdafRequest, RoleDefinition role) throws Exception
	{
		StringBuilder sb = new StringBuilder();

		// When switching XML response logging on or off, redirect back to
		// this page and return an empty string.
		String xmlresplog = servreq.getParameter("xmlresplog");

		// Switching sets "cbinfo.tracelastresponse" through a system setparam request. It then
		// redirects without the xmlresplog and redirect parameters, so a reload does not switch
		// again.
		if (xmlresplog != null)
		{
			// Starting or stopping XML response logging.
			if (!role.hasPrivilege(4))
				return "<b>ACCESS DENIED</b>";

			boolean tracing;

			// Accepts "on" or "off" in any case. Other values return an error before anything
			// changes.
			if (xmlresplog.equalsIgnoreCase("on"))
				tracing = true;
			else if (xmlresplog.equalsIgnoreCase("off"))
				tracing = false;
			else
				return "<b>xmlresplog must be ON or OFF</b>";

			SimpleRequest setparamreq = new SimpleRequest("system", "setparam");
			setparamreq.setInput(SetParamHandler.setParamArgument("cbinfo.tracelastresponse", "" + tracing));
			session.executeRequest(setparamreq);

			String querycontext = QueryStringEncoder.genNewQueryString(servreq, null, "xmlresplog", "redirect");
			response.sendRedirect(servreq.getRequestURL() + "?" + querycontext);
			return "";
		}

		// The "Stop/Start XML Response Logging" and "Clear Statistics"
		// command buttons are only shown to privileged users
		if (role.hasPrivilege(4))
		{
			String querycontext = AdminServletUtils.genQueryContext(servreq);
			sb.append(new CommandButton("Clear Statistics", "Clear page statistics", "pagestatsreset").genHtml(querycontext));
			sb.append(" ");

			boolean tracing = GlobalRessources.getInstance().getCBInfoParam().getLocalBooleanValue("cbinfo.tracelastresponse");
			// The button offers the opposite of the current state, e.g. while tracing it sends
			// xmlresplog=off.
			AVP[] params = {
				new AVP("xmlresplog", tracing ? "off" : "on"),
				new AVP("redirect", "")
			};
			sb.append(new CommandButton
			(
				(tracing ? "Stop" : "Start") + " XML Response Logging",
				"Save the XML responses of page requests, available under \"XML Response (last call)\"",
				"pagestats", QueryStringEncoder.encode(params)
			).genHtml(querycontext));
		}

		SimpleRequest req = new SimpleRequest("system", jdafRequest);
		RowList rl = (RowList) session.executeRequest(req).getOutput();

		String showfile = servreq.getParameter("showfile");

		// Only a file named in the XML file column of the current statistics may be shown. Its
		// content is returned by the xmlfileremovefromcache request and shown in a scroll box.
		if (showfile != null)
		{
			if (!role.hasPrivilege(4))
				return "<b>ACCESS DENIED</b>";

			for (int i = 0; i < rl.size(); i++)
			{
				Row r = rl.row(i);
				String xmlfile = r.column(XMLFILECOLUMN).toString();

				if (xmlfile != null && xmlfile.length() != 0)
					if (showfile.equals(xmlfile))
					{
						SimpleRequest showreq = new SimpleRequest("system", "xmlfileremovefromcache");
						ColumnMetadata[] cm = { new ColumnMetadata("file", 5) };
						Row row = new Row(new RowMetadata("xmlfileremovefromcache", cm));
						row.setColumn(0, new Column(showfile));
						showreq.setInput(row);

						return HtmlUtils.wrapTextInScrollBoxPre
						(
							session.executeRequest(showreq).getOutput().toString()
						);
					}
			}

			return "<b>ERROR: File not found</b>";
		}

		HtmlUtils.genFilterForm(servreq, sb);

		// Either hide the parameters from the request or turn them into URLs
		// depending on privileges. Same goes for the XML response.
		if (!role.hasPrivilege(4))
			for (int i = 0; i < rl.size(); i++)
				{
					Row r = rl.row(i);
					r.column(8).set("--hidden--");
					r.column(PARAMCOLUMN).set("--hidden--");
					r.column(10).set("--hidden--");
					r.column(XMLFILECOLUMN).set("--hidden--");
				}

		// Tooltip the parameters. Link to the xml response
		ColumnReplacement paramcol = new ColumnReplacement(rl, PARAMCOLUMN);

		for (int i = 0; i < rl.size(); i++)
		{
			Row r = rl.row(i);
			String params = r.column(PARAMCOLUMN).toString();

			if (params != null && !params.isEmpty())
			{
				// Parameters link to the spatialmap servlet on the same host in a new window, with
				// the full URL as tooltip.
				String url = "/spatialmap?" + params;
				paramcol.setReplacement(i, HtmlUtils.makeLinkNewWindowTooltip(url, params, url));
			}
		}

		// Filter, link, create the table, and return the result
		RowListUtils.filterRowList(rl, servreq.getParameter("filter"), paramcol);
		RowListUtils.sortAndLinkRows(rl, servreq);
		RowListUtils.htmlEscapeRowList(rl, PARAMCOLUMN); // Escape parameters

		// Surround the page definition in a <pre> tag
		for (int i = 0; i < rl.size(); i++)
		{
			Row r = rl.row(i);
			// The wrapper is added after filtering and sorting, so the filter sees the definition
			// text without the tags.
			r.column(PAGEDEFCOLUMN).set("<pre>\n" + r.column(PAGEDEFCOLUMN).toString() + "\n</pre>\n");
		}

		// Privileged users get to view the XML response file
		if (role.hasPrivilege(4))
			for (int i = 0; i < rl.size(); i++)
			{
				Row r = rl.row(i);
				String filename = r.column(XMLFILECOLUMN).toString();

				if (filename != null && filename.length() > 0)
				{
					String url = servreq.getRequestURI() + "?" + "command" + "=" + "pagestats"
						+ "&" + "showfile" + "=" + URLParamEncoder.encode(filename);
					r.column(XMLFILECOLUMN).set(HtmlUtils.makeLink(url, "View XML response"));
				}
				else
					r.column(XMLFILECOLUMN).set("N/A");
			}

		sb.append(HtmlUtils.beginScrollBox());
		RowListUtils.createRawHtmlTable(sb, rl, "Page Statistics");
		sb.append(HtmlUtils.endScrollBox());
		return sb.toString();
	}
}
