/*
 * Lists the PCollections of one session. It sends sessionid as a one-column input row and filters
 * the result by the filter parameter. It then builds a new two-column table: Name, and Elements
 * holding one link per position from 0 to size-1. Each link calls the pcollection command with
 * sessionid, name and pos. The page has a back button, a filter form and a table sorted on column
 * "1".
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
 * Retrieves and dumps a list of all current PCollections for a given session.
 */
public class PCollectionsHandler extends WebRequestHandler
{
	/* The RowList column which contains the size of the PCollection */
	private static final int SIZECOL = 1;

	@Override
	public String execute(CBInfoAdminServlet2 caller, HttpServletRequest servreq, HttpServletResponse httpserv, SessionFacade session, String jdafRequest, RoleDefinition role) throws Exception
	{
		SimpleRequest req = new SimpleRequest("system", jdafRequest);

		String sessionid = servreq.getParameter("sessionid");
		if (sessionid == null)
			return "<b>ERROR: missing 'sessionid' parameter</b>\n";

		/* Set up the parameters (type 5 = string) */
		ColumnMetadata[] cm = new ColumnMetadata[]{new ColumnMetadata("sessionid", 5)};
		Row row = new Row(new RowMetadata(jdafRequest, cm));
		row.setColumn(0, new Column(sessionid));
		req.setInput(row);

		/* Get the PCollections for the given sessionid */
		RowList rl = (RowList)session.executeRequest(req).getOutput();

		// Filtering happens on the original rows, before their sizes are turned into link lists.
		RowListUtils.filterRowList(rl, servreq.getParameter("filter"));

		/* Replace table with links to the PCollections */
		ColumnMetadata[] newcm = new ColumnMetadata[]{new ColumnMetadata("Name", 5),
				new ColumnMetadata("Elements", 5)};
		RowMetadata newrm = new RowMetadata(req.getOperationName(), newcm);
		RowList newrl = newrm.createRowList();
		for (int i = 0; i < rl.size(); i ++) {
			Row r = rl.row(i);
			Row newrow = newrl.createRow();
			String name = r.column(0).toString();
			// A size of 0 or less runs the loop zero times and leaves the Elements cell empty.
			int size = r.column(SIZECOL).toInt();
			StringBuilder sb = new StringBuilder();
			AVP[] kvps = new AVP[3];
			for (int j = 0; j < size; j ++) {
				// For name "x" with size 3, this yields links labelled 0, 1 and 2 carrying pos=0,
				// pos=1 and pos=2.
				kvps = new AVP[]{new AVP("command", "pcollection"),
						new AVP("sessionid", sessionid),
						new AVP("name", name),
						new AVP("pos", "" + j),
				};
				String url = servreq.getRequestURI() + '?' + QueryStringEncoder.genNewQueryString(servreq, kvps);
				sb.append(" " + HtmlUtils.makeLink(url, "" + j));
			}
			newrow.column(0).set(name);
			// SIZECOL is reused as an index into the new table, where Elements is also column 1.
			newrow.column(SIZECOL).set(sb.toString());
		}

		StringBuilder sb = new StringBuilder();
		sb.append(HtmlUtils.genBackButton());
		sb.append("<hr/>\n");

		/* Create the table */
		HtmlUtils.genFilterForm(servreq, sb);
		RowListUtils.genRawSortedTable(sb, servreq, newrl, "PCollections for session " + sessionid, "1");

		return sb.toString();
	}
}
