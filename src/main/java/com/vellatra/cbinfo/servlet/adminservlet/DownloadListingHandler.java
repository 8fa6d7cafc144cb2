/*
 * Lists SSM download files as a filtered, sorted table of links under /docs/ssm/. The system
 * request named by jdafRequest returns a SystemJDAFResult whose result is a row list of file
 * paths. Each path is reduced to its basename for the link.
 */
package com.vellatra.cbinfo.servlet.adminservlet;

import com.vellatra.cbinfo.global.CBInfoParam;
import com.vellatra.cbinfo.request.server.system.SystemJDAFResult;
import com.vellatra.cbinfo.servlet.CBInfoAdminServlet2;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.request.pub.SimpleRequest;
import com.vellatra.jdaf.session.client.SessionFacade;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DownloadListingHandler extends WebRequestHandler {


	@Override
	public String execute(CBInfoAdminServlet2 caller, HttpServletRequest servreq, HttpServletResponse response,
			SessionFacade session, String jdafRequest, RoleDefinition role) throws Exception {
		
		StringBuilder sb = new StringBuilder();

		SimpleRequest req = new SimpleRequest("system", jdafRequest);

		SystemJDAFResult res = (SystemJDAFResult)session.executeRequest(req).getOutput();
		// On error, the message names the escaped, configured cbinfo.admin.ssm.install.dir value
		// rather than the result's own error text.
		if (res.isError()) 
			return "<b>ERROR: unable to read SSM directory '" + HtmlUtils.htmlescape(CBInfoParam.getInstance().getLocalStringValue("cbinfo.admin.ssm.install.dir")) + "'</b>";
		
		RowList rl = (RowList)res.getResult();
		// The filter form is generated only when there are rows; an empty list yields just the
		// notice.
		if (!rl.empty()) {
			ColumnReplacement cr = new ColumnReplacement(rl,0);
			for (int i=0; i<rl.size(); i++) {
				Row r = rl.row(i);
				String basename = AdminServletUtils.basename(r.column(0).toString());
				String url = "/docs/ssm/"+basename;
				// The link text and the replacement's second value are the basename, and the
				// tooltip shows the full /docs/ssm/ URL.
				cr.setReplacement(i, HtmlUtils.makeLinkTooltip(url,basename,url),basename);
			}
			
			HtmlUtils.genFilterForm(servreq,sb);
			RowListUtils.filterRowList(rl, servreq.getParameter("filter"), cr);
			RowListUtils.genRawSortedTable(sb, servreq, rl, "Available SSM Downloads", "1");
		}
		else {
			sb.append("<b>No SSM downloads available</b>");
		}
		
		return sb.toString();
	}	
}
