/*
 * Admin request handler whose execute rejects every call by throwing a plain Exception with the
 * message "NOT TO BE USED". It produces no HTML and uses none of its arguments.
 */
package com.vellatra.cbinfo.servlet.adminservlet;

import com.vellatra.cbinfo.servlet.CBInfoAdminServlet2;
import com.vellatra.jdaf.session.client.SessionFacade;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

//---------------------------------------------------------------------------------------------------------------------

public class TextFileHandler extends WebRequestHandler {

  //-------------------------------------------------------------------------------------------------------------------

  @Override
  public String execute(CBInfoAdminServlet2 caller, HttpServletRequest servreq, HttpServletResponse response, SessionFacade session, String jdafRequest, RoleDefinition role) throws Exception {
    // The exception propagates to whatever code invoked execute on this handler.
    throw new Exception("NOT TO BE USED");
  }

  //-------------------------------------------------------------------------------------------------------------------

}

//---------------------------------------------------------------------------------------------------------------------
