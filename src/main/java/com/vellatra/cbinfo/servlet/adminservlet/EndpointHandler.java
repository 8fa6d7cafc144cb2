/*
 * Shows the details of the one endpoint named by the endpoint parameter, as preformatted text in a
 * scroll box under a back button. The name is passed to the system request named by jdafRequest as
 * a one-column input row, and the request's output is expected to be a Column.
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

public class EndpointHandler extends WebRequestHandler {

	/* (non-Javadoc)
	 * @see com.vellatra.cbinfo.servlet.adminservlet.WebRequestHandler#execute(com.vellatra.cbinfo.servlet.CBInfoAdminServlet2, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, com.vellatra.jdaf.session.client.SessionFacade, java.lang.String, com.vellatra.cbinfo.servlet.adminservlet.RoleDefinition)
	 */
	@Override
	public String execute(CBInfoAdminServlet2 caller, HttpServletRequest servreq, HttpServletResponse response,
			SessionFacade session, String jdafRequest, RoleDefinition role) throws Exception {
		
		SimpleRequest req = new SimpleRequest("system", jdafRequest);
		StringBuilder sb = new StringBuilder();
		sb.append(HtmlUtils.genBackButton());
		sb.append("<hr/>\n");
		
		String endpoint = servreq.getParameter("endpoint");
		// The missing-parameter error is returned alone, without the back button already placed in
		// sb.
		if (endpoint == null) {
			return "<b>ERROR: Missing \"endpoint\" parameter</b>";
		}
		
		ColumnMetadata[] cm = { new ColumnMetadata("endpoint", 5) };
		Row row = new Row(new RowMetadata("endpoint", cm));
		row.setColumn(0, new Column(endpoint));
		req.setInput(row);

		Column col = (Column)session.executeRequest(req).getOutput();
		// A null output still returns the back button, followed by the error text.
		if (col == null)
			return sb.toString() +  "<b>ERROR: no endpoint data</b>";
		return sb.toString() + HtmlUtils.wrapTextInScrollBoxPre(col.toColumn().toString());				
	}	
}
