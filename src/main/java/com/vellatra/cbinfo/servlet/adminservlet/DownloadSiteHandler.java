/*
 * Lists the downloadable site archives and, for roles with privilege 4, offers a button that
 * regenerates them. Generation mode is chosen by the generatedownloads parameter: it writes
 * progress and the result straight to the response and returns an empty string. Otherwise it
 * returns the page HTML with the optional button, a filter form and the list.
 */
package com.vellatra.cbinfo.servlet.adminservlet;

import com.vellatra.cbinfo.servlet.CBInfoAdminServlet2;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.request.pub.SimpleRequest;
import com.vellatra.jdaf.session.client.SessionFacade;
import com.tormeria.lib.util.TimeInterval;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DownloadSiteHandler extends WebRequestHandler
{
	public DownloadSiteHandler()
	{
	}
	public String execute(CBInfoAdminServlet2 caller, HttpServletRequest servreq, HttpServletResponse response, SessionFacade session, String jdafRequest, RoleDefinition role) throws Exception
	{
		StringBuilder sb = new StringBuilder();
		if (servreq.getParameter("generatedownloads") != null)
		{
			// The privilege is checked again here because the generate link can be requested
			// directly, not only through the button.
			if (! role.hasPrivilege(4))
				return "<b>ERROR: INSUFFICENT PRIVILEGES</b>";
			PrintWriter out=response.getWriter();
			out.println("<br/><b>Generating zip files --  please wait, this may take several minutes<b/><br>");
			// Flushing sends the wait message before the long-running request blocks.
			out.flush();
			SimpleRequest req = new SimpleRequest("system",jdafRequest);
			long start = System.currentTimeMillis();
			session.executeRequest(req).getOutput();
			long stop = System.currentTimeMillis();
			out.println("<br/><b>Generated site download files in " + TimeInterval.timeIntervalStringSeconds(stop - start) + "</b><br/><br/>");
			// The back button's query string drops generatedownloads and notabs so the next
			// request shows the listing again.
			String command = QueryStringEncoder.genNewQueryStringDelete(servreq,"generatedownloads","notabs");
			String button = HtmlUtils.genButtonCommand("back","Back",command,"Go back to the site download listing page");
			out.println(button);
			// Everything has already been written to the response writer, so nothing more is
			// returned.
			return "";
		}
		if (role.hasPrivilege(4))
		{
			String tooltip = "Generate a new set of site download files.  This may take a long time.  After generation, the files will be available in the site download listing on this page.";
			String command = QueryStringEncoder.genNewQueryString(servreq,new AVP("generatedownloads",null),new AVP("notabs",null));
			String button = HtmlUtils.genButtonCommand("gendl","Generate New Site Download",command,tooltip);
			sb.append(button);
			sb.append("<br/>\n<br/>\n");
		}
		HtmlUtils.genFilterForm(servreq,sb);
		// The listing always uses the listsitedownloads request, not jdafRequest.
		SimpleRequest req = new SimpleRequest("system","listsitedownloads");
		RowList rl = (RowList) session.executeRequest(req).getOutput();
		if (! rl.empty())
		{
			ColumnReplacement cr = new ColumnReplacement(rl,0);
			for(int i=0;i<rl.size();++i)
			{
				Row r = rl.row(i);
				String basename = AdminServletUtils.basename(r.column(0).toString());
				// Downloads are linked under /tmp/ by basename only; the filter text for the row
				// is the basename too.
				String url = "/tmp/" + basename;
				cr.setReplacement(i,HtmlUtils.makeLinkTooltip(url,basename,url),basename);
			}
			RowListUtils.filterRowList(rl, servreq.getParameter("filter"),cr);
			RowListUtils.genRawSortedTable(sb,servreq, rl, "Available Site Downloads","-3"); // descending by column 3
		}
		else
			sb.append("<b>No site downloads available</b>");
		return sb.toString();
	}
}
