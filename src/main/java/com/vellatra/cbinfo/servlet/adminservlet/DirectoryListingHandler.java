/*
 * Renders a directory listing returned by a system request as a filterable, sortable HTML table,
 * or shows one of the listed files as text when a showfile parameter is present.
 * readDirectoryOrdered fetches the listing and passes it to showDirectoryOrdered, which other code
 * can also call directly with its own row list and sort column. Column 0 holds the file name;
 * columns 1 and 2 are HTML-escaped, and column 1 is summed as the total size.
 */
package com.vellatra.cbinfo.servlet.adminservlet;

import com.vellatra.cbinfo.request.server.system.SystemJDAFResult;
import com.vellatra.cbinfo.servlet.CBInfoAdminServlet2;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.request.pub.SimpleRequest;
import com.vellatra.jdaf.session.client.SessionFacade;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DirectoryListingHandler extends WebRequestHandler
{
	/**
	 * Column index of the file name within each listing row.
	 */
	public static final int FILENAMECOLUMN = 0;
	public DirectoryListingHandler()
	{
	}
	public String execute(CBInfoAdminServlet2 caller, HttpServletRequest servreq, HttpServletResponse response, SessionFacade session, String jdafRequest, RoleDefinition role) throws Exception
	{
		return readDirectoryOrdered(servreq,response,session,jdafRequest,role,"1");
	}
	public static String readDirectoryOrdered(HttpServletRequest servreq, HttpServletResponse response, SessionFacade session, String jdafRequest, RoleDefinition role, String sortcolumn) throws Exception
	{
		SimpleRequest req = new SimpleRequest("system",jdafRequest);
		SystemJDAFResult res = (SystemJDAFResult) session.executeRequest(req).getOutput();
		// A failed request yields an error message in place of the table.
		if (res.isError())
		{
			return "<b>ERROR: " + HtmlUtils.htmlescape(res.getErrorMessage()) + "</b>";
		}
		RowList rl = (RowList) res.getResult();
		return showDirectoryOrdered(servreq,response,session,role,rl,sortcolumn);
	}
	public static String showDirectoryOrdered(HttpServletRequest servreq, HttpServletResponse response, SessionFacade session, RoleDefinition role, RowList dir, String sortcolumn) throws Exception
	{
		StringBuilder sb = new StringBuilder();
		String showfile = servreq.getParameter("showfile");
		// Only a name that appears exactly in the listing can be shown, and empty names never
		// match, so showfile cannot reach files outside the listing.
		if (showfile != null)
		{
			for(int i=0;i<dir.size();i++)
			{
				Row r = dir.row(i);
				String filename = r.column(FILENAMECOLUMN).toString();
				if (filename != null && filename.length() != 0)
					if (showfile.equals(filename))
						return AdminServletUtils.showTextFileRefresh(session,servreq,showfile,servreq.getParameter("filter"));
			}
			return "<b>File not found</b>";
		}
		else
		{
			// Filtering and sorting happen before column 0 is replaced by a link, so they work on
			// the raw file names.
			RowListUtils.filterRowList(dir,servreq.getParameter("filter"));
			RowListUtils.sortAndLinkRows(dir, servreq,sortcolumn);
			for(int i=0;i<dir.size();i++)
			{
				Row r = dir.row(i);
				String filename = r.column(FILENAMECOLUMN).toString();
				AVP[] add = new AVP[]{new AVP("showfile",filename)};
				String url = servreq.getRequestURI() + "?" + QueryStringEncoder.genNewQueryString(servreq, add, "filter");
				// The link carries the full name, but the text shown is only its basename.
				r.column(FILENAMECOLUMN).set(HtmlUtils.makeLink(url, AdminServletUtils.basename(filename)));
				r.column(1).set(HtmlUtils.htmlescape(r.column(1).toString()));
				r.column(2).set(HtmlUtils.htmlescape(r.column(2).toString()));
			}
			HtmlUtils.genFilterForm(servreq,sb);
			sb.append(HtmlUtils.beginScrollBox());
			RowListUtils.createRawHtmlTable(sb,dir);
			long totalsize = 0;
			// The total covers only the rows left after filtering; for example, rows of 1000, 2000
			// and 500 give "3500 bytes".
			for(int i=0;i<dir.size();i++)
			{
				Row r = dir.row(i);
				totalsize += r.column(1).toLong();
			}
			sb.append("<br/>Total file size: " + totalsize + " bytes (" + AdminServletUtils.roundToMegabyte(totalsize) + " MB)<br/>\n");
			sb.append(HtmlUtils.endScrollBox());
			return sb.toString();
		}
	}
}
