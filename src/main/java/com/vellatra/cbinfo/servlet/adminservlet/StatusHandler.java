/*
 * Sends the given request with type "system", casts its output to a composite, and renders each
 * element as a raw HTML table without row counts, under a System Health heading.
 */
package com.vellatra.cbinfo.servlet.adminservlet;

import com.vellatra.cbinfo.servlet.CBInfoAdminServlet2;
import com.vellatra.jdaf.pcollection.PComposite;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.request.pub.SimpleRequest;
import com.vellatra.jdaf.session.client.SessionFacade;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class StatusHandler extends WebRequestHandler
{
  @Override
  public String execute(CBInfoAdminServlet2 caller, HttpServletRequest servreq, HttpServletResponse response, SessionFacade session, String jdafRequest, RoleDefinition role) throws Exception
  {
    StringBuilder sb = new StringBuilder();
    SimpleRequest req = new SimpleRequest("system",jdafRequest);
    PComposite pc = (PComposite)session.executeRequest(req).getOutput();
    
    sb.append(HtmlUtils.wrapElementLn("", "System Health"));
    
    for(int i = 0; i < pc.size(); ++i){
      // This is true only for the second element, so element 0 stays under System Health and every
      // later element falls under the one Statistics heading.
      if (i == 1)
        sb.append(HtmlUtils.wrapElementLn("", "Statistics"));      
      RowList rl = (RowList)pc.get(i);
      RowListUtils.createRawHtmlTableOmitCount(sb,rl);
    }
    
    return sb.toString();
  }
}
