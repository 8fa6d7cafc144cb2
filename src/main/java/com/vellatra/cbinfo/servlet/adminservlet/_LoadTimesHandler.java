/*
 * Shows load-time tables from a composite of row lists. Every list but the last is written as an
 * escaped table titled with its own name. The last is the details list, written under a Details
 * heading.
 */
package com.vellatra.cbinfo.servlet.adminservlet;

import com.vellatra.cbinfo.servlet.CBInfoAdminServlet2;
import com.vellatra.jdaf.pcollection.PComposite;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.request.pub.SimpleRequest;
import com.vellatra.jdaf.session.client.SessionFacade;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class _LoadTimesHandler extends WebRequestHandler
{
  public String execute(CBInfoAdminServlet2 caller,
                        HttpServletRequest servreq,
                        HttpServletResponse response,
                        SessionFacade session,
                        String jdafRequest,
                        RoleDefinition role)
    throws Exception
  {
    SimpleRequest req = new SimpleRequest("system",jdafRequest);
    StringBuilder sb = new StringBuilder();

    PComposite pc = (PComposite)session.executeRequest(req).getOutput();

    // The loop stops one short of the end to keep the last list for the details section, so a
    // composite of one list writes no summary tables.
    for(int i = 0; i < pc.size()-1; i++)
    {
      RowList rl = (RowList)pc.get(i);
      RowListUtils.createEscapedHtmlTableOmitCount(sb,rl,rl.getName());
    }

    // the details (last table) are filtered on parameter(filter)
    // and sorted on column 1 by default.

    sb.append("<hr/>\n");
    sb.append(HtmlUtils.wrapElementLn("h3","Details"));
    RowList details = (RowList)pc.get(pc.size()-1);
    RowListUtils.filterRowList(details,servreq.getParameter("filter"));
    RowListUtils.sortAndLinkRows(details,servreq,"1");
    // The details filter form uses the no-focus variant and comes after sorting but before the
    // details table.
    HtmlUtils.genFilterFormNoFocus(servreq,sb);
    RowListUtils.createEscapedHtmlTable(sb,details);

    return sb.toString();

  } // execute

} // _LoadTimesHandler
