/*
 * Lists the generated site download files and, for a role with privilege 4, offers a button that
 * regenerates them. When the generatedownloads parameter is set, the system request named by
 * jdafRequest is run and progress text is written straight to the response writer. Otherwise the
 * listsitedownloads system request supplies the rows, and each row becomes a link under /tmp/ in a
 * filtered, sorted table.
 */
package com.vellatra.cbinfo.servlet.adminservlet;

import com.vellatra.cbinfo.servlet.CBInfoAdminServlet2;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.request.pub.SimpleRequest;
import com.vellatra.jdaf.session.client.SessionFacade;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DownloadSiteHandler extends WebRequestHandler {


	/* (non-Javadoc)
	 * @see com.vellatra.cbinfo.servlet.adminservlet.WebRequestHandler#execute(com.vellatra.cbinfo.servlet.CBInfoAdminServlet2, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, com.vellatra.jdaf.session.client.SessionFacade, java.lang.String, com.vellatra.cbinfo.servlet.adminservlet.RoleDefinition)
	 */
	@Override
	public String execute(CBInfoAdminServlet2 caller, HttpServletRequest servreq, HttpServletResponse response,
			SessionFacade session, String jdafRequest, RoleDefinition role) throws Exception {
		
		StringBuilder sb = new StringBuilder();
		
		if (servreq.getParameter("generatedownloads")!=null) {
			// generate the new site download files and offer a back button

			if (!role.hasPrivilege(4)) 
				return "<b>ERROR: INSUFFICENT PRIVILEGES</b>";
			
			// Output is flushed to the response before the long-running request, so the wait
			// message reaches the browser first. The method then returns an empty string because
			// the page has already been written.
			PrintWriter out = response.getWriter();			
			out.println("<br/><b>Generating zip files --  please wait, this may take several minutes<b/><br>");
            out.flush();
            
			SimpleRequest req = new SimpleRequest("system", jdafRequest);
			long start = System.currentTimeMillis();
			session.executeRequest(req).getOutput(); // call creates the download files
			long stop = System.currentTimeMillis();
			// Elapsed milliseconds are divided by 1000.0; for example, 2500 ms gives 2.5 before
			// formatDouble is applied.
			out.println("<br/><b>Generated site download files in " + AdminServletUtils.formatDouble(((double)(stop-start))/1000.0) + " seconds</b><br/><br/>");
			
			// The back command is the current query with generatedownloads and notabs removed,
			// which leads back to the listing.
			String command = QueryStringEncoder.genNewQueryStringDelete(servreq, "generatedownloads", "notabs");		
			String button = HtmlUtils.genButtonCommand("back", "Back", command,	"Go back to the site download listing page");
			out.println(button);
			return "";
		}

		if (role.hasPrivilege(4)) {
			String tooltip = "Generate a new set of site download files.  This may take a long time.  After generation, the files will be available in the site download listing on this page.";
			// The button command adds generatedownloads and notabs, both with null values, to the
			// current query.
			String command = QueryStringEncoder.genNewQueryString(servreq, new AVP("generatedownloads", null), new AVP("notabs", null));		
			String button = HtmlUtils.genButtonCommand("gendl", "Generate New Site Download", command,	tooltip);
			sb.append(button);	
			sb.append("<br/>\n<br/>\n");
		}
		HtmlUtils.genFilterForm(servreq, sb);
		SimpleRequest req = new SimpleRequest("system", "listsitedownloads");
		RowList rl = (RowList)session.executeRequest(req).getOutput();
		if (!rl.empty()) {
			ColumnReplacement cr = new ColumnReplacement(rl,0);
			for (int i=0; i<rl.size(); i++) {
				Row r = rl.row(i);
				String basename = AdminServletUtils.basename(r.column(0).toString());
				String url = "/tmp/"+basename;
				// Each link targets /tmp/ plus the file's basename, and that basename is also
				// given to the replacement as its second value.
				cr.setReplacement(i, HtmlUtils.makeLinkTooltip(url,basename,url),basename);
			}
			
			RowListUtils.filterRowList(rl, servreq.getParameter("filter"), cr);			
			// genRawSortedTable receives "-3" as its sort column argument.
			RowListUtils.genRawSortedTable(sb, servreq, rl, "Available Site Downloads", "-3");
		}
		else {
			sb.append("<b>No site downloads available</b>");
		}
		return sb.toString();
	}	
}
