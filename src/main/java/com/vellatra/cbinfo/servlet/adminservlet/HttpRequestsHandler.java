/*
 * Shows the running HTTP requests as an admin table. A "system" request through the session
 * returns them as a row list, which is then masked, filtered, sorted and rendered in a scroll box
 * below a filter form. Users without privilege 4 see "--hidden--" in place of each request's
 * parameters.
 */
package com.vellatra.cbinfo.servlet.adminservlet;

import com.vellatra.cbinfo.servlet.CBInfoAdminServlet2;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.request.pub.SimpleRequest;
import com.vellatra.jdaf.session.client.SessionFacade;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HttpRequestsHandler extends WebRequestHandler
{
   /**
    * Column of each row that holds the request parameters; it is the only column masked.
    */
   public static final int PARAMETERSCOLUMN = 3;
   
   @Override
   public String execute(  CBInfoAdminServlet2 caller,
                           HttpServletRequest servreq, 
                           HttpServletResponse response,
                           SessionFacade session,
                           String jdafRequest, 
                           RoleDefinition role) throws Exception
   {
      SimpleRequest req = new SimpleRequest("system",jdafRequest);
      // The cast expects the request output to be a RowList.
      RowList rl = (RowList)session.executeRequest(req).getOutput();
      
      if(!role.hasPrivilege(4)) // check privileges
      {  
         // hide request parameters
         for(int i = 0; i < rl.size(); i++) 
         {
            Row r = rl.row(i);
            r.column(PARAMETERSCOLUMN).set("--hidden--");
         }
      }
      // Filtering runs after parameters are hidden, so hidden values can't be matched.
      RowListUtils.filterRowList(rl,servreq.getParameter("filter"));
      RowListUtils.sortAndLinkRows(rl,servreq,"1");
      
      StringBuilder sb = new StringBuilder();
      // The filter form is written into the buffer before the table, so it appears above it.
      HtmlUtils.genFilterForm(servreq,sb); 
      
      // Show servlet request log
      sb.append(HtmlUtils.beginScrollBox());
      RowListUtils.createRawHtmlTable( sb,
                                       rl,
                                       "HTTP activity - Running WMS requests and CBInfo page requests");

      sb.append(HtmlUtils.endScrollBox());
      return sb.toString();
   }
}
