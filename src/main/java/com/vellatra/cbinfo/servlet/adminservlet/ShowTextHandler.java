/*
 * Shows the text output of the system request named by jdafRequest under a back button and the
 * filter form. A filter row is sent as input only when the "filter" parameter is present. The
 * request's output is converted to a string and wrapped in a pre block.
 */
package com.vellatra.cbinfo.servlet.adminservlet;

import com.vellatra.cbinfo.servlet.CBInfoAdminServlet2;
import com.vellatra.jdaf.pcollection.Column;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vellatra.jdaf.request.pub.SimpleRequest;
import com.vellatra.jdaf.session.client.SessionFacade;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ShowTextHandler extends WebRequestHandler {

	@Override
	public String execute(CBInfoAdminServlet2 caller, HttpServletRequest servreq, HttpServletResponse res,
			SessionFacade session, String jdafRequest, RoleDefinition role) throws Exception {
		SimpleRequest req = new SimpleRequest("system", jdafRequest);
		
		String filter = servreq.getParameter("filter");
		
		// With no filter parameter the request carries no input at all. An empty filter string is
		// still sent as a one-column row.
		if ( filter != null ) {
	        ColumnMetadata[] cm = {new ColumnMetadata("filter", 5) };			
	        Row row = new Row(new RowMetadata(jdafRequest, cm));
	        row.setColumn(0, new Column(filter));
	        req.setInput(row);
		}
		
		StringBuilder sb = new StringBuilder();
		
		sb.append(HtmlUtils.genBackButton());
		sb.append("<hr/>\n");
		HtmlUtils.genFilterForm(servreq, sb);
		sb.append("<hr/>\n");
		// The request runs only after the page header is built, and its output is appended after
		// it. A null output would fail at toString.
		return sb.toString() + HtmlUtils.wrapTextInPreBlock(session.executeRequest(req).getOutput().toString());
	}
}
