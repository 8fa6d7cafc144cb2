/*
 * Reads the MapServer EPSG file through a "system" service request whose single-column input row
 * carries the optional "filter" request parameter. The returned row is formatted as a text page
 * with no back button.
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

public class MapserverEpsgFileHandler extends WebRequestHandler
{
	@Override
    public String execute (CBInfoAdminServlet2 caller, HttpServletRequest servreq, HttpServletResponse response, SessionFacade session, String jdafRequest, RoleDefinition role) throws Exception
    {
		SimpleRequest req = new SimpleRequest("system", jdafRequest);
		ColumnMetadata[] cm = {
			new ColumnMetadata("filter", 5),
		};
		Row row = new Row(new RowMetadata(jdafRequest, cm));
		row.setColumn(0, new Column(servreq.getParameter("filter")));
		req.setInput(row);
		// The cast expects this request's output to be a Row. A null output is the only failure
		// case checked here, and it is reported as an inline error instead of a page.
		Row res = (Row) session.executeRequest(req).getOutput();

		if (res == null)
			return "<b>ERROR: Unable to read MapServer EPSG file</b>";

		return AdminServletUtils.formatTextFileNoBackButtonRefresh(servreq, res).toString();
    }
}
