/*
 * Lists the Tomcat configuration files returned by the "system" request named by jdafRequest as an
 * ordered directory listing. Before that, it drops every row whose file name is tomcat-users.xml
 * in any letter case. A service error is returned as an escaped message instead.
 */
package com.vellatra.cbinfo.servlet.adminservlet;

import com.vellatra.cbinfo.request.server.system.SystemJDAFResult;
import com.vellatra.cbinfo.servlet.CBInfoAdminServlet2;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.request.pub.SimpleRequest;
import com.vellatra.jdaf.session.client.SessionFacade;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

//---------------------------------------------------------------------------------------------------------------------

public class TomcatConfHandler extends WebRequestHandler {

  //-------------------------------------------------------------------------------------------------------------------

  @Override
  public String execute(CBInfoAdminServlet2 caller, HttpServletRequest servreq, HttpServletResponse response, SessionFacade session, String jdafRequest, RoleDefinition role) throws Exception {

    SimpleRequest req = new SimpleRequest("system", jdafRequest);
    SystemJDAFResult res = (SystemJDAFResult) session.executeRequest(req).getOutput();

    if(res.isError()) return "<b>ERROR: "+HtmlUtils.htmlescape(res.getErrorMessage())+"";

    RowList rl = (RowList) res.getResult();

    for(int i = 0; i < rl.size(); i++) {
      Row r = rl.row(i);
      String path = r.column(0).toString();
      if(AdminServletUtils.basename(path).equalsIgnoreCase("tomcat-users.xml")) {
        // Decrementing i after remove makes the loop look again at the index the next row shifted
        // into, so two adjacent matching rows are both removed.
        rl.remove(i); i--;
      }
    }

    // The filtered list is handed to DirectoryListingHandler to render, with "1" as the ordering
    // argument.
    return DirectoryListingHandler.showDirectoryOrdered(servreq, response, session, role, rl, "1");
  }

  //-------------------------------------------------------------------------------------------------------------------

}

//---------------------------------------------------------------------------------------------------------------------
