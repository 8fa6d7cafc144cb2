/*
 * Builds the admin page that lists data sources, either for all sessions or for one session when a
 * sessionid parameter is present, or shows one data source file when showfile is given. It sends
 * the system request with a one-column row holding the session id and reads back a row list whose
 * column 0 is the data source, column 3 its source file and column 4 its endpoint. In list mode
 * these three columns get link replacements, then the rows are filtered, sorted and written as an
 * HTML table in a scroll box.
 */
package com.vellatra.cbinfo.servlet.adminservlet;

import com.vellatra.cbinfo.global.GlobalRessources;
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

public class DatasourcesHandler extends WebRequestHandler
{
	public DatasourcesHandler()
	{
	}
	public String execute(CBInfoAdminServlet2 caller, HttpServletRequest servreq, HttpServletResponse response, SessionFacade session, String jdafRequest, RoleDefinition role) throws Exception
	{
		// The web-inf directory is used only to shorten the displayed source file paths.
		String webinf = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.webinf.dir");
		webinf = AdminServletUtils.externalizePathName(webinf);
		SimpleRequest req = new SimpleRequest("system",jdafRequest);
		StringBuilder sb = new StringBuilder();
		String sessionid = servreq.getParameter("sessionid");
		ColumnMetadata[] cm = new ColumnMetadata[]
			{
				new ColumnMetadata("sessionid", 5)
			};
		// The input row carries the sessionid parameter as sent, which is null when the page is
		// shown for all sessions.
		Row row = new Row(new RowMetadata(jdafRequest,cm));
		row.setColumn(0,new Column(sessionid));
		req.setInput(row);
		RowList rl = (RowList) session.executeRequest(req).getOutput();
		String showfile = servreq.getParameter("showfile");
		// Only a file that appears as a source file in this result may be shown: showfile is
		// compared with each externalized column-3 path, so an arbitrary path gives the error
		// message.
		if (showfile != null)
		{
			for(int i=0;i<rl.size();i++)
			{
				Row r = rl.row(i);
				String srcfile = r.column(3).toString();
				if (srcfile != null)
				{
					if (showfile.equals(AdminServletUtils.externalizePathName(srcfile)))
						return AdminServletUtils.showTextFile(session,servreq,showfile,servreq.getParameter("filter"));
				}
			}
			return "<b>ERROR: File not found</b>";
		}
		else
		{
			ColumnReplacement datasrccol = new ColumnReplacement(rl,0);
			ColumnReplacement srcfilecol = new ColumnReplacement(rl,3);
			ColumnReplacement endpointcol = new ColumnReplacement(rl,4);
			for(int i=0;i<rl.size();i++)
			{
				Row r = rl.row(i);
				String datasource = r.column(0).toString();
				if (datasource != null)
				{
					// With a session id, the link opens the data source as read by that session
					// and carries the session id along.
					String op = sessionid != null ? "readdatasource" : "datasource";
					AVP[] kvps;
					if (sessionid != null)
						kvps = new AVP[] {new AVP("command",op),new AVP("datasource",datasource),new AVP("sessionid",sessionid)};
					else
						kvps = new AVP[] {new AVP("command",op),new AVP("datasource",datasource)};
					String url = servreq.getRequestURI()+ "?" + QueryStringEncoder.genNewQueryString(servreq,kvps);
					datasrccol.setReplacement(i,HtmlUtils.makeLink(url,datasource));
				}
				String src = r.column(3).toString();
				// Empty paths get no link; the link text is the path with the web-inf prefix
				// stripped and the full path is the tooltip.
				if (src != null && ! src.isEmpty())
				{
					src = AdminServletUtils.externalizePathName(src);
					AVP[] add = new AVP[]{new AVP("showfile",src)};
					String url = servreq.getRequestURI() + "?" + QueryStringEncoder.genNewQueryString(servreq, add, "filter");
					String pathprefix = AdminServletUtils.stripPathPrefix(webinf, src);
					srcfilecol.setReplacement(i, HtmlUtils.makeLinkTooltip(url, pathprefix, src),pathprefix);
				}
				String endpoint = r.column(4).toString();
				if (endpoint != null)
				{
					// "Redirect" is shown as plain text because it has no endpoint page to link
					// to.
					if (endpoint.equals("Redirect"))
						endpointcol.setReplacement(i,"REDIRECT");
					else
					{
						AVP[] kvps = new AVP[] {new AVP("command","endpoint"),new AVP("endpoint",endpoint)};
						String url = servreq.getRequestURI() + "?" + QueryStringEncoder.genNewQueryString(servreq,kvps);
						endpointcol.setReplacement(i,HtmlUtils.makeLink(url,endpoint));
					}
				}
			}
			rl = rl.copy().toRowList();
			// The filter is given the three replacement columns as well as the row list.
			RowListUtils.filterRowList(rl, servreq.getParameter("filter"),datasrccol,srcfilecol,endpointcol);
			// Sorted by column "1" unless the request asks for another order.
			RowListUtils.sortAndLinkRows(rl,servreq,"1");
			// A per-session view gets a back button above the table.
			if (sessionid != null)
			{
				sb.append(HtmlUtils.genBackButton());
				sb.append("<hr/>\n");
			}
			HtmlUtils.genFilterForm(servreq,sb);
			String title = "Data Sources";
			if (sessionid != null)
				title = "Data Sources for session " + HtmlUtils.htmlescape(sessionid);
			sb.append(HtmlUtils.beginScrollBox());
			RowListUtils.createRawHtmlTable(sb,rl,title);
			sb.append(HtmlUtils.endScrollBox());
			return sb.toString();
		}
	}
}
