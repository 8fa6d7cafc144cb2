/*
 * Displays the installation log as a text page: the path is read from the
 * "cbinfo.admin.installationlog.path" setting, passed through externalizePathName, and shown by
 * showTextFile together with the request's optional "filter" parameter, which is null when absent.
 */
package com.vellatra.cbinfo.servlet.adminservlet;

import com.vellatra.cbinfo.global.CBInfoParam;
import com.vellatra.cbinfo.servlet.CBInfoAdminServlet2;
import com.vellatra.jdaf.session.client.SessionFacade;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class InstallationLogHandler extends WebRequestHandler
{
   @Override
   public String execute(  CBInfoAdminServlet2 caller,
                           HttpServletRequest servreq, 
                           HttpServletResponse response,
                           SessionFacade session,
                           String jdafRequest, 
                           RoleDefinition role) throws Exception
   {
      String instlogpath = AdminServletUtils.externalizePathName( CBInfoParam.
                              getStringValue( "cbinfo.admin.installationlog.path"));
      
      return AdminServletUtils.showTextFile( session,
                                             servreq, 
                                             instlogpath, 
                                             servreq.getParameter("filter"));
   }
}
