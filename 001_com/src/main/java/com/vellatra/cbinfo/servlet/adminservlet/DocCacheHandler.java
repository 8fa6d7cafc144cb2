/*
 * Lists the document cache as an HTML table, or shows one cached XML file with or without
 * includes. The system request named by jdafRequest returns rows whose first column is a file
 * name. When neither xmlfilewithincludes nor xmlfile is given, each row gets an escaped display
 * name and two links, each of which sets one of these parameters. A request that carries either
 * parameter is served through AdminServletUtils.showXMLFile only if the name matches a listed row.
 */
package com.vellatra.cbinfo.servlet.adminservlet;

import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.servlet.CBInfoAdminServlet2;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.request.pub.SimpleRequest;
import com.vellatra.jdaf.session.client.SessionFacade;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DocCacheHandler extends WebRequestHandler {


	/* (non-Javadoc)
	 * @see com.vellatra.cbinfo.servlet.adminservlet.WebRequestHandler#execute(com.vellatra.cbinfo.servlet.CBInfoAdminServlet2, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, com.vellatra.jdaf.session.client.SessionFacade, java.lang.String, com.vellatra.cbinfo.servlet.adminservlet.RoleDefinition)
	 */
	@Override
	public String execute(CBInfoAdminServlet2 caller, HttpServletRequest servreq, HttpServletResponse response,
			SessionFacade session, String jdafRequest, RoleDefinition role) throws Exception {
		SimpleRequest req = new SimpleRequest("system", jdafRequest);		 
		RowList rl = (RowList)session.executeRequest(req).getOutput();

		String xmlfilewithincludes = servreq.getParameter("xmlfilewithincludes");
		String xmlfile =  servreq.getParameter("xmlfile");
		
		if (xmlfilewithincludes == null && xmlfile == null) {
			RowListUtils.filterRowList(rl, servreq.getParameter("filter"));
			RowListUtils.sortAndLinkRows(rl, servreq);
			// The appended slash keeps a sibling directory from matching. With configdir "/cfg/",
			// "/cfg/a.xml" is shown as "a.xml", while "/cfgx/b.xml" is shown whole.
			String configdir =AdminServletUtils.externalizePathName(GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.config.dir")) + '/';
			
			for (int i=0; i<rl.size(); i++) {
				Row r = rl.row(i);
				String filename = r.column(0).toString();
				String showname = filename.startsWith(configdir) ? filename.substring(configdir.length()) : filename;
				r.column(0).set(HtmlUtils.htmlescape(showname));
				
				// Columns 1 and 2 are overwritten with the two view links, and each link's tooltip
				// shows the full file name.
				AVP[] add = { new AVP("xmlfilewithincludes", filename) };
				String url = servreq.getRequestURI()+"?"+QueryStringEncoder.genNewQueryString(servreq, add);
				r.column(1).set(HtmlUtils.makeLinkTooltip(url, "with includes", filename));

				add = new AVP[] { new AVP("xmlfile", filename) };
				url = servreq.getRequestURI()+"?"+QueryStringEncoder.genNewQueryString(servreq, add);
				r.column(2).set(HtmlUtils.makeLinkTooltip(url, "no includes", filename));
			}

			StringBuilder sb = new StringBuilder();
			HtmlUtils.genFilterForm(servreq, sb);
			sb.append(HtmlUtils.beginScrollBox());
			RowListUtils.createRawHtmlTable(sb, rl, "Document Cache");
			sb.append(HtmlUtils.endScrollBox());
			return sb.toString();
		}
		else {
			// Null or empty names are skipped so they never match. The with-includes check runs
			// first, so if both parameters name the same file it is shown with includes.
			for (int i=0; i<rl.size(); i++) {
				Row r = rl.row(i);
				String filename = r.column(0).toString();
				if (filename == null || filename.length() == 0)
					continue;

				if (filename.equals(xmlfilewithincludes)) {

					return AdminServletUtils.showXMLFile(session, servreq, "xmlfilewithincludes", xmlfilewithincludes);
				}
				if (filename.equals(xmlfile)) {

					return AdminServletUtils.showXMLFile(session, servreq, "xmlfile", xmlfile);
				}
			}
			return "<b>ERROR: File not found</b>";
		}
	}	
}
