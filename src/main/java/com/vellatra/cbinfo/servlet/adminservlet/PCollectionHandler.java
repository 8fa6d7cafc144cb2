/*
 * Shows one PCollection, identified by the sessionid, name and pos query parameters. These go into
 * a three-column input row for the system request. The filename is read from column 0 and the XML
 * from column 1 of the first result row. With showfile present it returns the raw file through
 * showTextFile. Otherwise it writes a back button, a "Show raw file" button whose URL adds
 * showfile, and the XML inside a scroll box.
 */
package com.vellatra.cbinfo.servlet.adminservlet;

import com.vellatra.cbinfo.servlet.CBInfoAdminServlet2;
import com.vellatra.jdaf.pcollection.Column;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vellatra.jdaf.request.pub.SimpleRequest;
import com.vellatra.jdaf.session.client.SessionFacade;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Displays an individual PCollection.
 */
public class PCollectionHandler extends WebRequestHandler
{
	@Override
	public String execute(CBInfoAdminServlet2 caller, HttpServletRequest servreq, HttpServletResponse httpserv, SessionFacade session, String jdafRequest, RoleDefinition role) throws Exception
	{
		SimpleRequest req = new SimpleRequest("system", jdafRequest);

		StringBuilder sb = new StringBuilder();

		/* Get the PCollection ID from the request */
		String sessionid = servreq.getParameter("sessionid");
		String name = servreq.getParameter("name");
		String posstr = servreq.getParameter("pos");
		// All three parameters are required; any one missing stops here before a request is sent.
		if (sessionid == null || name == null || posstr == null)
			return "<b>ERROR: missing parameters</b>\n";
		int pos;
		try {
			// pos must be a decimal int: "2" passes, while "abc" or "" gives the error below.
			pos = Integer.parseInt(posstr);
		} catch (NumberFormatException e) {
			return "<b>ERROR: 'pos' is invalid</b>\n";
		}

		/* Set up parameters (type 5 = string, type 3 = int) */
		ColumnMetadata[] cm = new ColumnMetadata[]{new ColumnMetadata("sessionid", 5),
				new ColumnMetadata("name", 5),
				new ColumnMetadata("pos", 3)};
		// Column order must match the setColumn indexes 0 to 2 and the types declared just above.
		Row row = new Row(new RowMetadata(jdafRequest, cm));
		row.setColumn(0, new Column(sessionid));
		row.setColumn(1, new Column(name));
		row.setColumn(2, new Column(pos));
		req.setInput(row);

		/* Get the PCollections for the given sessionid */
		RowList rl = (RowList)session.executeRequest(req).getOutput();
		if (rl == null)
			return "<b>ERROR: no PCollection found</b>";
		String filename = rl.row(0).column(0).toString();

		/* Check if the user wants to see the raw file */
		String showfile = servreq.getParameter("showfile");
		// Only the presence of showfile matters; the button below sends it with an empty value.
		if (showfile != null)
			return AdminServletUtils.showTextFile(session, servreq, filename, servreq.getParameter("filter"));

		/* Write the header with buttons */
		AVP[] kvps = new AVP[]{new AVP("showfile", "")};
		// The current query string is kept, with showfile= added so the next call takes the
		// raw-file branch.
		String url = servreq.getRequestURI() + '?' + QueryStringEncoder.genNewQueryString(servreq, kvps);
		sb.append(HtmlUtils.genBackButton());
		sb.append(HtmlUtils.genButtonHref("showraw", "Show raw file", url));
		sb.append("<hr/>\n");

		/* Dump the PCollection XML */
		String xml = HtmlUtils.wrapTextInScrollBoxPre(rl.row(0).column(1).toString());

		return sb.toString() + xml;
	}
}
