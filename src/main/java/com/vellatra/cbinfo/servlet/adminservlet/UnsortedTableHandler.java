/*
 * Renders the named JDAF request's result as an unsorted table. A filter form is written first;
 * then SortedTableHandler.unsortedTableHandler appends the table to the same builder, with an
 * empty final string argument. The builder's content is the whole page.
 */
package com.vellatra.cbinfo.servlet.adminservlet;

import com.vellatra.cbinfo.servlet.CBInfoAdminServlet2;
import com.vellatra.jdaf.session.client.SessionFacade;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class UnsortedTableHandler extends WebRequestHandler
{
  public String execute(CBInfoAdminServlet2 caller,
                        HttpServletRequest servreq,
                        HttpServletResponse response,
                        SessionFacade session,
                        String jdafRequest,
                        RoleDefinition role)
    throws Exception
  {
    StringBuilder sb = new StringBuilder();
    HtmlUtils.genFilterForm(servreq, sb);
    SortedTableHandler.unsortedTableHandler(sb,
                                            servreq,
                                            response,
                                            session,
                                            jdafRequest,
                                            role,
                                            "");
    return sb.toString();
  } // execute


} // UnsortedTableHandler
