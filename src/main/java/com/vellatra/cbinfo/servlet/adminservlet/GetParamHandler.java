/*
 * Looks up one value named by the "key" request parameter. The key is packed into a one-column Row
 * and set as the input of the "system" request named by jdafRequest. The output is shown in an
 * HTML-escaped pre block, and a missing key or a null output gives a bold error message instead.
 */
package com.vellatra.cbinfo.servlet.adminservlet;

import com.vellatra.cbinfo.servlet.CBInfoAdminServlet2;
import com.vellatra.jdaf.pcollection.Column;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vellatra.jdaf.request.pub.SimpleRequest;
import com.vellatra.jdaf.session.client.SessionFacade;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Handler for jdaf getparam request
 */
public class GetParamHandler extends WebRequestHandler {
	private static final String S_KEY = "key";

	public GetParamHandler() {
		super();
	}

	@Override
	public String execute(CBInfoAdminServlet2 caller, HttpServletRequest servreq, HttpServletResponse response,
			SessionFacade session, String jdafRequest, RoleDefinition role) throws Exception {
		SimpleRequest req = new SimpleRequest("system", jdafRequest);
		String key = servreq.getParameter(S_KEY);
		if (key == null) {
			return "<b>ERROR: Missing \"" + S_KEY + "\" parameter</b>";
		}
		ColumnMetadata[] cm = new ColumnMetadata[]{new ColumnMetadata(S_KEY, 5)};
		Row row = new Row(new RowMetadata("getparam", cm));
		row.setColumn(0, new Column(key));
		req.setInput(row);
		PCollection res = session.executeRequest(req).getOutput();
		// The key comes straight from the client request, so it is passed through htmlescape
		// before being echoed back in the error.
		if (res == null) return "<b>ERROR: missing or hidden parameter \"" + HtmlUtils.htmlescape(key) + "\"</b>";
		return HtmlUtils.wrapTextInPreBlock(res.toString());
	}
}
