/*
 * Sets a named system parameter. The "key" and "value" request parameters are packed into a
 * two-column "setparam" row that is sent to the request named by jdafRequest, and the output is
 * shown as preformatted text. A null output is reported as an unknown or hidden parameter. The row
 * builder is public and static, so other code can produce the same input shape.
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

public class SetParamHandler extends WebRequestHandler {

	private static final String S_KEY = "key";
	private static final String S_VALUE = "value";
		
	@Override
	public String execute(CBInfoAdminServlet2 caller, HttpServletRequest servreq, HttpServletResponse res, SessionFacade session, String jdafRequest, RoleDefinition role) throws Exception {
		SimpleRequest req = new SimpleRequest("system", jdafRequest);
		
		String key = servreq.getParameter(S_KEY);
		String value = servreq.getParameter(S_VALUE);
		// If either parameter is absent, an error is returned and no request is made; empty
		// strings are accepted and sent.
		if ( key == null || value == null)
			return "<b>ERROR: Missing \"" + S_KEY + "\" or \"" + S_VALUE + "\" parameter</b>";
		
		Row row = setParamArgument(key, value);
		req.setInput(row);
		
        PCollection res2 = session.executeRequest(req).getOutput();
        
        // The key is HTML-escaped here because it comes straight from the request and is echoed
        // into the page.
        if ( res2 == null)
        	return "<b>ERROR: missing or hidden parameter \"" + HtmlUtils.htmlescape(key) + "\"</b>";
        else
        	return HtmlUtils.wrapTextInPreBlock(res2.toString());
	}
	
	/** Build the setparam argument */
	public static Row setParamArgument(String key, String value)  {
        // Column order is fixed: key at index 0, value at index 1. The metadata name is always
        // "setparam", whatever command invoked it.
        ColumnMetadata[] cm = { new ColumnMetadata(S_KEY, 5),
                new ColumnMetadata(S_VALUE, 5) };              
        Row row = new Row(new RowMetadata("setparam", cm));
        row.setColumn(0, new Column(key));
        row.setColumn(1, new Column(value));          
        return row;
	}
}
