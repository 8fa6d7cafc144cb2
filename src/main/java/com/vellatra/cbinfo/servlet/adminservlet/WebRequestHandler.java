package com.vellatra.cbinfo.servlet.adminservlet;

import com.vellatra.cbinfo.servlet.CBInfoAdminServlet2;
import com.vellatra.jdaf.session.client.SessionFacade;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base class for the web request handlers.
 * There is a subclass for each command
 */
public abstract class WebRequestHandler
{

  /**
   * @return the html code to be passed back to the web server.
   */
  public abstract String execute(CBInfoAdminServlet2 caller,
                                 HttpServletRequest servreq,
                                 HttpServletResponse response,
                                 SessionFacade session,
                                 String jdafRequest,
                                 RoleDefinition role)
    throws Exception;


} // WebRequestHandler
