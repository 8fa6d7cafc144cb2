package com.vellatra.cbinfo.servlet.adminservlet;

import com.vellatra.cbinfo.global.CBInfoParam;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.request.server.system.SystemUtils;
import com.vellatra.cbinfo.servlet.CBInfoAdminServlet2;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vellatra.jdaf.request.pub.SimpleRequest;
import com.vellatra.jdaf.session.client.SessionFacade;

import java.io.File;
import java.io.FilenameFilter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Generate a table with MapServer debug logs if they are enabled.
 */
public class MapserverDebugLogsHandler extends WebRequestHandler
{
	// ------------------------------------------------------------------------
	// Constants

	private static final int DEFAULTDEBUGLEVEL = 1;

	/** Column number of the file name. This is hard coded. */
	public static final int FILENAMECOLUMN = 0;

	/** Choices for debug levels */
	public static final String[] debuglevels = {
		"0", "1", "2", "3", "4", "5"
	};
	/**
	 * Display labels for the select boxes. Entry i labels debuglevels[i], so both arrays must keep
	 * the same length and order.
	 */
	public static final String[] debuglevelnames = {
		"0. No debugging",
		"1. Errors and notices",
		"2. Map Tuning",
		"3. Verbose debug",
		"4. Very verbose debug",
		"5. Very, very verbose debug"
	};

	// ------------------------------------------------------------------------
	// Instance methods

	@Override
    public String execute (CBInfoAdminServlet2 caller, HttpServletRequest servreq, HttpServletResponse response, SessionFacade session, String jdafRequest, RoleDefinition role) throws Exception
    {
		SimpleRequest req = new SimpleRequest("system", jdafRequest);
		CBInfoParam param = GlobalRessources.getInstance().getCBInfoParam();
		StringBuilder sb = new StringBuilder();

	    // Matches only names like "msdebug_x.log". The same filter decides what is listed and what
	    // the delete operation removes, so changing it changes both.
	    FilenameFilter filter = new FilenameFilter(){
	        @Override
	        public boolean accept(File f, String s) {
	            return s.startsWith("msdebug_") && s.endsWith(".log");
	        }
	    };
		String dir = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.log.dir");

		// The start, stop and delete buttons submit back to this module. If
		// there is a parameter called "operation", then we're processing that
		// request. Otherwise, do the normal listing
		String operation = servreq.getParameter("operation");

		// Any request carrying "operation" is handled as an action and ends in a redirect. The
		// listing below is built only when it is absent.
		if (operation != null)
		{
			String debuglevel = servreq.getParameter("debuglevel");
			String layerdebuglevel = servreq.getParameter("layerdebuglevel");

			// Privilege is checked before the operation name, so an unprivileged user gets the
			// privileges message even for an unknown operation.
			if (!role.hasPrivilege(4))
				return "<b>INSUFFICIENT PRIVILEGES</b>";

			// Only these three operations pass. Anything else returns before any file is deleted
			// or any request is sent.
			if (operation.equals("start") || operation.equals("stop")
				|| operation.equals("delete"))
				;
			else
				return "<b>UNSUPPORTED OPERATION</b>";

			// Delete removes the log files directly instead of sending a request
			if (operation.equals("delete"))
			{
				SystemUtils.deleteFiles(dir, filter);
			}
			else
			{
				// Start and stop are passed to the system request as a one-row input. debuglevel
				// and layerdebuglevel are forwarded as received and may be null, as for stop,
				// whose URL carries neither.
				ColumnMetadata[] cm = {
					new ColumnMetadata("operation", 5),
					new ColumnMetadata("debuglevel", 5),
					new ColumnMetadata("layerdebuglevel", 5)
				};
				Row row = new Row(new RowMetadata(jdafRequest, cm));
				row.column(0).set(operation);
				row.column(1).set(debuglevel);
				row.column(2).set(layerdebuglevel);
				req.setInput(row);
				session.executeRequest(req);
			}

			// Return back to the current page using the args that were passed in
			String[] remove = {"operation", "debuglevel", "layerdebuglevel"};
			// The redirect drops the operation parameters, so reloading the resulting page does
			// not repeat the action.
			response.sendRedirect(servreq.getRequestURL() + "?" + QueryStringEncoder.genNewQueryString(servreq, null, remove));
			return "";
		}

		// The directory listing is built before showfile is handled because it is also the list of
		// files that may be shown.
		RowList rl = SystemUtils.applDirectoryToRowList(dir, filter);

		String showfile = servreq.getParameter("showfile");

		if (showfile != null)
		{
			// User requested to view the contents of a file. For security
			// reasons, only allow them to view a file that's in the directory
			// listing. Linear search.
			boolean found = false;

			for (int i = 0; i < rl.size(); i++)
			{
				Row r = rl.row(i);
				String filename = r.column(FILENAMECOLUMN).toString();

				if (filename != null && filename.length() != 0)
				{
					if (showfile.equals(filename))
					{
						found = true;
						break;
					}
				}
			}

			if (found)
				return AdminServletUtils.showTextFile(session, servreq, showfile, servreq.getParameter("filter"));

			return "<b>File not found</b>";
		}

		// Generate a form, with buttons for turning debug capture on and off,
		// and another button for refreshing the file listing.
		String debuglevel = param.getLocalStringValue("cbinfo.mapserver.debug.level");
		String layerdebuglevel = param.getLocalStringValue("cbinfo.mapserver.layer.debug.level");
		// Logging counts as on if either level is anything other than "off".
		boolean debugging = !debuglevel.equals("off") || !layerdebuglevel.equals("off");
		int debuglevel_num = DEFAULTDEBUGLEVEL;
		int layerdebuglevel_num = DEFAULTDEBUGLEVEL;

		// A non-numeric value such as "off" leaves the default of 1, so the select boxes preselect
		// level 1 while logging is off.
		try { debuglevel_num = Integer.parseInt(debuglevel); } catch (NumberFormatException e) {}
		try { layerdebuglevel_num = Integer.parseInt(layerdebuglevel); } catch (NumberFormatException e) {}

		// Buttons for starting and stopping the debug logs.
		AVP[] add;
		add = new AVP[]{new AVP("command", "mapserverdebuglogs"), new AVP("operation", "start")};
		// This URL is placed inside a JavaScript href('...') call. The quotes close and reopen
		// that string literal, so the two select values are read when the button is clicked, not
		// when the page is built.
		String starturl  = servreq.getRequestURI() + "?" + QueryStringEncoder.genQueryStringWithContext(servreq, add)
			+ "&" + "debuglevel" + "=' + document.getElementById('debuglevel').value + '"
			+ "&" + "layerdebuglevel" + "=' + document.getElementById('layerdebuglevel').value + '";
		add = new AVP[]{new AVP("command", "mapserverdebuglogs"), new AVP("operation", "stop")};
		String stopurl = servreq.getRequestURI() + "?" + QueryStringEncoder.genQueryStringWithContext(servreq, add);

		// Generate the buttons
		String startbutton = HtmlUtils.genButtonOnclick("start", "Start Debugging", "href('" + starturl + "')");
		String stopbutton = HtmlUtils.genButtonHref("stop", "Stop Debugging", stopurl);
		String changebutton = HtmlUtils.genButtonOnclick("change", "Change Debug Level", "href('" + starturl + "')");

		String button1;
		String button2;

		// While logging is on, the second row offers a level change through the same start URL.
		// While it is off, that row has no button.
		if (debugging)
		{
			button1 = stopbutton;
			button2 = changebutton;
		}
		else
		{
			button1 = startbutton;
			button2 = "";
		}

		sb.append("MapServer debug logging is <b>" + (debugging ? "ON" : "OFF") + "</b><br/>\n");

		sb.append("<table>\n");
		sb.append("   <tr><td>"); sb.append(button1);
		sb.append("</td>\n<td>");
		HtmlUtils.genHtmlSelect(sb, "debuglevel", debuglevel_num, debuglevels, debuglevelnames);
		sb.append("</td>\n<td>");
		sb.append("Master debug level");
		sb.append("</td>\n");
		sb.append("   <tr><td>"); sb.append(button2);
		sb.append("</td>\n<td>");
		HtmlUtils.genHtmlSelect(sb, "layerdebuglevel", layerdebuglevel_num, debuglevels, debuglevelnames);
		sb.append("</td>\n<td>");
		sb.append("Layer debug level");
		sb.append("</td>\n");
		sb.append("</table>\n");
		sb.append("<hr/>\n");

		// Filter, link, create the table, and return the result
		RowListUtils.filterRowList(rl, servreq.getParameter("filter"));
		RowListUtils.sortAndLinkRows(rl, servreq);

		// Runs after filtering and sorting, so links replace file names only in the remaining
		// rows. Column 0 is FILENAMECOLUMN.
		for (int i = 0; i < rl.size(); i++)
		{
			Row r = rl.row(i);
			String filename = r.column(FILENAMECOLUMN).toString();
			add = new AVP[]{new AVP("showfile", filename)};
			String url = servreq.getRequestURI() + "?" + QueryStringEncoder.genNewQueryString(servreq, add, "filter");
			r.column(FILENAMECOLUMN).set(HtmlUtils.makeLink(url, AdminServletUtils.basename(filename)));
		}

		String querystring = QueryStringEncoder.encode(new AVP("command", servreq.getParameter("command")));
		sb.append(HtmlUtils.genButtonCommand("refresh", "Refresh Debug Log Listing", querystring));
		sb.append("<br/>\n");
		RowListUtils.createRawHtmlTable(sb, rl);

		// Button for deleting the debug logs
		sb.append("<br/>\n");
		querystring = QueryStringEncoder.encode(new AVP("command", servreq.getParameter("command")), new AVP("operation", "delete"));
		sb.append(HtmlUtils.genButtonCommand("delete", "Delete MapServer Debug Logs", querystring));

		return sb.toString();
    }
}
