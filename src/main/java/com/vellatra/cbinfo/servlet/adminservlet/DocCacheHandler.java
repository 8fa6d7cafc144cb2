/*
 * Shows the document cache as a table of cached XML file paths with links to view each file with
 * or without includes, or shows one such file when xmlfilewithincludes or xmlfile is given. Both
 * modes start from the same system request result, and a file is shown only if its path is in that
 * result.
 */
package com.vellatra.cbinfo.servlet.adminservlet;

import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.request.server.system.SystemDocCache;
import com.vellatra.cbinfo.servlet.CBInfoAdminServlet2;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.request.pub.SimpleRequest;
import com.vellatra.jdaf.session.client.SessionFacade;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DocCacheHandler extends WebRequestHandler
{
	public DocCacheHandler()
	{
	}
	public String execute(CBInfoAdminServlet2 caller, HttpServletRequest servreq, HttpServletResponse response, SessionFacade session, String jdafRequest, RoleDefinition role) throws Exception
	{
		SimpleRequest req = new SimpleRequest("system",jdafRequest);
		RowList rl = (RowList) session.executeRequest(req).getOutput();
		String xmlfilewithincludes = servreq.getParameter("xmlfilewithincludes");
		String xmlfile = servreq.getParameter("xmlfile");
		if (xmlfilewithincludes == null && xmlfile == null)
		{
			// The trailing slash makes the prefix strip below also remove the separator.
			String configdir = AdminServletUtils.externalizePathName(GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.config.dir")) + '/';
			ColumnReplacement path = new ColumnReplacement(rl, SystemDocCache.PATH_COLUMN);
			ColumnReplacement includes = new ColumnReplacement(rl, SystemDocCache.WITHINCLUDES_COLUMN);
			ColumnReplacement noincludes = new ColumnReplacement(rl, SystemDocCache.NOINCLUDES_COLUMN);
			for(int i=0;i<rl.size();i++)
			{
				Row r = rl.row(i);
				String filename = r.column(SystemDocCache.PATH_COLUMN).toString();
				// For example, configdir "/cfg/" and filename "/cfg/a/b.xml" give the display name
				// "a/b.xml"; paths outside the config dir are shown in full.
				String showname = filename.startsWith(configdir) ? filename.substring(configdir.length()) : filename;
				path.setReplacement(i,HtmlUtils.htmlescape(showname),showname);
				AVP[] add = null;
				String url = null;
				// A link is made only when the cache holds that variant of the file, so a row may
				// have one, both or neither link.
				if (! r.column(SystemDocCache.WITHINCLUDES_COLUMN).isNull())
				{
					add = new AVP[]{new AVP("xmlfilewithincludes",filename)};
					url = servreq.getRequestURI()+ "?" + QueryStringEncoder.genNewQueryString(servreq,add);
					includes.setReplacement(i,HtmlUtils.makeLinkTooltip(url,"with includes",filename),"");
				}
				if (! r.column(SystemDocCache.NOINCLUDES_COLUMN).isNull())
				{
					add = new AVP[]{new AVP("xmlfile",filename)};
					url = servreq.getRequestURI()+ "?" + QueryStringEncoder.genNewQueryString(servreq,add);
					noincludes.setReplacement(i,HtmlUtils.makeLinkTooltip(url,"no includes",filename),"");
				}
			}
			RowListUtils.filterRowList(rl, servreq.getParameter("filter"), path,includes,noincludes);
			// No sort column is passed here, unlike the other handlers.
			RowListUtils.sortAndLinkRows(rl,servreq);
			StringBuilder sb = new StringBuilder();
			HtmlUtils.genFilterForm(servreq,sb);
			sb.append(HtmlUtils.beginScrollBox());
			RowListUtils.createRawHtmlTable(sb, rl,"Document Cache");
			sb.append(HtmlUtils.endScrollBox());
			return sb.toString();
		}
		else
		{
			for(int i=0;i<rl.size();i++)
			{
				Row r = rl.row(i);
				String filename = r.column(0).toString();
				if (filename != null && filename.length() != 0)
				{
					// When both parameters are present, the with-includes view is checked first
					// for each row.
					if (filename.equals(xmlfilewithincludes))
						return AdminServletUtils.showXMLFile(session,servreq,"xmlfilewithincludes",xmlfilewithincludes);
					else if (filename.equals(xmlfile))
						return AdminServletUtils.showXMLFile(session,servreq,"xmlfile",xmlfile);
				}
			}
			return "<b>ERROR: File not found</b>";
		}
	}
}
