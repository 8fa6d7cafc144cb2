/*
 * Shows the file named by the configuration parameter cbinfo.mapserver.symbolset.custom. The path
 * is externalized and then handed to the shared text file viewer.
 */
package com.vellatra.cbinfo.servlet.adminservlet;

import com.vellatra.cbinfo.global.CBInfoParam;
import com.vellatra.cbinfo.servlet.CBInfoAdminServlet2;
import com.vellatra.jdaf.session.client.SessionFacade;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SymbolsetCustomHandler extends WebRequestHandler
{
  @Override
  public String execute(CBInfoAdminServlet2 caller, HttpServletRequest servreq, HttpServletResponse response, SessionFacade session, String jdafRequest, RoleDefinition role) throws Exception
  {
    String sitelogpath = AdminServletUtils.externalizePathName(CBInfoParam.getStringValue("cbinfo.mapserver.symbolset.custom"));
    // The filter request parameter is passed on unchanged, and getParameter yields null when the
    // request lacks it.
    return AdminServletUtils.showTextFile(session,servreq,sitelogpath,servreq.getParameter("filter"));    
  }
}
