package com.vellatra.cbinfo.servlet.adminservlet;

import com.vellatra.cbinfo.request.server.system.SystemJDAFResult;
import com.vellatra.cbinfo.servlet.CBInfoAdminServlet2;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.request.pub.SimpleRequest;
import com.vellatra.jdaf.session.client.SessionFacade;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 *  Execute request to read a directory, filter and sort results
 */
public class DirectoryListingHandler extends WebRequestHandler {


	public static final int FILENAMECOLUMN = 0;
	
	/**
	 *  Invoke JDAF system request to read a directory, filter and
	 * sort the results
	 * @param jdafRequest the jdaf request name that produced the rowlist
	 * @see com.vellatra.cbinfo.servlet.adminservlet.WebRequestHandler#execute
	 */
	@Override
	public String execute(CBInfoAdminServlet2 caller, HttpServletRequest servreq, HttpServletResponse response,
			SessionFacade session, String jdafRequest, RoleDefinition role) throws Exception {
		
		return readDirectoryOrdered(servreq, response, session, jdafRequest, role, "1");
	}	
	
	/**
	 * Read a directory and list ordered, provide a link to show each file
	 */
	public static String readDirectoryOrdered(HttpServletRequest  servreq, HttpServletResponse response,
			SessionFacade session, String jdafRequest, RoleDefinition role, String sortcolumn) throws Exception {
		
		SimpleRequest req = new SimpleRequest("system", jdafRequest);
		SystemJDAFResult res = (SystemJDAFResult)session.executeRequest(req).getOutput();
		if (res.isError())
			return "<b>ERROR: " + HtmlUtils.htmlescape(res.getErrorMessage()) + "</b>";
		RowList rl = (RowList)res.getResult();
		return showDirectoryOrdered(servreq, response, session, role, rl, sortcolumn);
	}
	
	/**
	 * Show a directory listing, or a single listed file if "showfile" is given
	 */
	public static String showDirectoryOrdered(HttpServletRequest servreq, HttpServletResponse response, SessionFacade session, RoleDefinition role,
			RowList dir, String sortcolumn)	throws Exception {
		
		StringBuilder sb = new StringBuilder();
		String showfile = servreq.getParameter("showfile");
		if (showfile != null)
		{
			// NOTE: we do not differentiate -- one can read any file in the listing
			for (int i=0; i<dir.size(); i++) {
				Row r = dir.row(i);
				String filename = r.column(FILENAMECOLUMN).toString();
				if (filename == null || filename.length() == 0)
					continue;
				
				if (showfile.equals(filename))
					return AdminServletUtils.showTextFileRefresh(session, servreq, showfile, servreq.getParameter("filter"));
				
			}
			return "<b>File not found</b>";
		}
		
		RowListUtils.filterRowList(dir, servreq.getParameter("filter"));
		RowListUtils.sortAndLinkRows(dir, servreq, sortcolumn);
		
		for (int i=0; i<dir.size(); i++) {
			Row r = dir.row(i);
			String filename = r.column(FILENAMECOLUMN).toString();
			AVP[] add = { new AVP("showfile", filename) };
			String url = servreq.getRequestURI()+"?"+QueryStringEncoder.genNewQueryString(servreq, add, "filter");
			r.column(0).set(HtmlUtils.makeLink(url, AdminServletUtils.basename(filename)));
			r.column(1).set(HtmlUtils.htmlescape(r.column(1).toString()));
			r.column(2).set(HtmlUtils.htmlescape(r.column(2).toString()));
		}
		HtmlUtils.genFilterForm(servreq, sb);
		sb.append(HtmlUtils.beginScrollBox());
		RowListUtils.createRawHtmlTable(sb, dir);
		sb.append(HtmlUtils.endScrollBox());
		return sb.toString();
		
	}
}
