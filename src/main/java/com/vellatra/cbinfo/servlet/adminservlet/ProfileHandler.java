/*
 * Shows a single profile's text. It reads the "profile" parameter and sends it as a one-column
 * input row with jdafRequest. The returned column's text is wrapped in a preformatted scroll box
 * below a back button.
 */
package com.vellatra.cbinfo.servlet.adminservlet;

import com.vellatra.cbinfo.servlet.CBInfoAdminServlet2;
import com.vellatra.jdaf.pcollection.Column;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vellatra.jdaf.request.pub.SimpleRequest;
import com.vellatra.jdaf.session.client.SessionFacade;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Shows a single profile.
 */
public class ProfileHandler extends WebRequestHandler
{
   @Override
   public String execute(CBInfoAdminServlet2 caller, HttpServletRequest servreq, HttpServletResponse response, SessionFacade session, String jdafRequest, RoleDefinition role) throws Exception
   {
      SimpleRequest req = new SimpleRequest("system", jdafRequest);
      String endpoint = servreq.getParameter("profile");
      // A missing parameter returns an error before any request is sent.
      if (endpoint==null)
         return "<b>ERROR: Missing \"profile\" parameter</b>";
      
      ColumnMetadata[] cm = new ColumnMetadata[] {
         new ColumnMetadata("profile", 5)
      };
      Row row = new Row(new RowMetadata("profile", cm));
      row.setColumn(0, new Column(endpoint));
      req.setInput(row);
      
      // The output is cast to Column. A null output makes execute return null instead of HTML.
      Column col = (Column) session.executeRequest(req).getOutput();
      if (col==null)
         return null;
      StringBuilder sb = new StringBuilder();
      sb.append(HtmlUtils.genBackButton());
      sb.append("<hr/>\n");
      // The back button and separator are built first, then the profile text is appended to them.
      return sb.toString() + HtmlUtils.wrapTextInScrollBoxPre(col.toColumn().toString());
   }
}
