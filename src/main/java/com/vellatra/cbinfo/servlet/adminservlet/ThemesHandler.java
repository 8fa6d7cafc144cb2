/*
 * Renders the rows of a profile request as a filterable, sortable HTML table. The instance entry
 * point writes the filter form and then calls the static builder with an empty title and sort
 * column 1. The unsorted variant calls the same builder with a null sort column. The builder runs
 * the request against one fixed profile, filters the rows by the filter parameter, and appends an
 * escaped table to the caller's builder, which it also returns.
 */
package com.vellatra.cbinfo.servlet.adminservlet;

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

public class ThemesHandler extends  WebRequestHandler
{
  @Override
  public String execute(CBInfoAdminServlet2 caller, HttpServletRequest servreq, HttpServletResponse response, SessionFacade session, String jdafRequest, RoleDefinition role) throws Exception
  {
    StringBuilder sb = new StringBuilder();
    HtmlUtils.genFilterForm(servreq, sb);
    ThemesHandler.sortedTableHandler(sb, servreq, response, session, jdafRequest, role, "", "1");
    return sb.toString();
  }
  
  public static StringBuilder unsortedTableHandler(StringBuilder sb, HttpServletRequest servreq, HttpServletResponse response, SessionFacade session, String jdafRequest, RoleDefinition role, String title) throws Exception
  { 
    return sortedTableHandler(sb,servreq,response,session,jdafRequest,role,title,null);
  }
  
  public static StringBuilder sortedTableHandler(StringBuilder sb, HttpServletRequest servreq, HttpServletResponse response,  SessionFacade session, String jdafRequest, RoleDefinition role, String title, String sortcolumn) throws Exception
  {
    SimpleRequest req = new SimpleRequest("profile",jdafRequest);
    // The request input is a single-column row whose one column is named profile; its value is set
    // two lines below.
    ColumnMetadata[] cm =
    {
      new ColumnMetadata("profile",5)
    };
    Row row = new Row(new RowMetadata("sessions",cm));
    row.setColumn (0, new Column("demo01_themestore"));
    req.setInput(row); // just execute the request on this default profile

    RowList rl = (RowList) session.executeRequest(req).getOutput();
    RowListUtils.filterRowList(rl, servreq.getParameter("filter"));
    RowListUtils.genEscapedSortedTable(sb,servreq,rl,title,sortcolumn);
    return sb;
  }
}
