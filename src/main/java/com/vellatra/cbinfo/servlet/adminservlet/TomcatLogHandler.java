/*
 * Finds the most recent catalina log among the files listed by a system request and shows it, with
 * the filter parameter, in the text viewer variant that has no back button. A failed request, or a
 * listing with no matching file, yields a short HTML message instead.
 */
package com.vellatra.cbinfo.servlet.adminservlet;

import com.vellatra.cbinfo.request.server.system.SystemJDAFResult;
import com.vellatra.cbinfo.servlet.CBInfoAdminServlet2;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.action.Sort;
import com.vellatra.jdaf.request.pub.SimpleRequest;
import com.vellatra.jdaf.session.client.SessionFacade;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TomcatLogHandler extends WebRequestHandler
{
  @Override
  public String execute(CBInfoAdminServlet2 caller, HttpServletRequest servreq, HttpServletResponse response, SessionFacade session, String jdafRequest, RoleDefinition role) throws Exception
  {
    SimpleRequest req = new SimpleRequest("system","tomcatlogfiles");
    SystemJDAFResult res = (SystemJDAFResult)session.executeRequest(req).getOutput();
    if (res.isError())
      return "<b>ERROR: " + HtmlUtils.htmlescape(res.getErrorMessage()) + "";    
      
    RowList rl = (RowList)res.getResult();
    
    // at this time rl = rows with filename, permission, lastmodified - we want the last modified catalina file
    Sort sort = new Sort();
    sort.addColumnDesc(2); // newest first
    // Rows with equal timestamps are then ordered by column 1, descending.
    sort.addColumnDesc(1);
    sort.execute(rl);
    String found = null;
    // After the sort, the first row whose base name starts with catalina. and ends with .log is
    // the newest match; catalina.x.log qualifies, catalina.out does not.
    for (int i = 0; i < rl.size(); i++) {
      String filename = rl.row(i).column(0).toString();
      String basename = AdminServletUtils.basename(filename);

      if (basename.startsWith("catalina.") && basename.endsWith(".log")) {
        found = filename;
        break;
      }
    }
    if (found == null) {
      return "<b>No log file available</b>";
    }
    return AdminServletUtils.showTextFileNoBackButtonRefresh(session,servreq, found,servreq.getParameter("filter"));
  }
}
