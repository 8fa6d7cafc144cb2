/*
 * Lists endpoints from a system request as a filterable table sorted by column 1, with each name
 * linked to its endpoint page. The list is copied, filtered and sorted before column 0 is
 * rewritten, so filtering and sorting see the raw names; a missing name gets a placeholder and
 * "Redirect" stays plain text.
 */
package com.vellatra.cbinfo.servlet.adminservlet;

import com.vellatra.cbinfo.servlet.CBInfoAdminServlet2;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.request.pub.SimpleRequest;
import com.vellatra.jdaf.session.client.SessionFacade;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

	public class EndpointsHandler extends WebRequestHandler
	{
		public EndpointsHandler()
		{
		}
		public String execute(CBInfoAdminServlet2 caller, HttpServletRequest servreq, HttpServletResponse response, SessionFacade session, String jdafRequest, RoleDefinition role) throws Exception
		{
			SimpleRequest req = new SimpleRequest("system", jdafRequest);
			StringBuilder sb = new StringBuilder();
			RowList rl = (RowList) session.executeRequest(req).getOutput();
			// Filtering, sorting and link rewriting work on the copy.
			rl = rl.copy().toRowList();
			RowListUtils.filterRowList(rl, servreq.getParameter("filter"));
			RowListUtils.sortAndLinkRows(rl,servreq,"1");
			for(int i=0;i<rl.size();i++)
			{
				Row r = rl.row(i);
				String endpoint = r.column(0).toString();
				if (endpoint == null)
					r.column(0).set("--- name missing ---");
				else
				{
					if (endpoint.equals("Redirect"))
						r.column(0).set("REDIRECT");
					else
					{
						AVP[] add = new AVP[]{new AVP("command", "endpoint"), new AVP("endpoint", endpoint)};
						String url = servreq.getRequestURI() + "?" + QueryStringEncoder.genNewQueryString(servreq, add);
						r.column(0).set(HtmlUtils.makeLink(url, endpoint));
					}
				}
			}
			HtmlUtils.genFilterForm(servreq,sb);
			sb.append(HtmlUtils.beginScrollBox());
			RowListUtils.createRawHtmlTable(sb,rl);
			sb.append(HtmlUtils.endScrollBox());
			return sb.toString();
		}
	}
