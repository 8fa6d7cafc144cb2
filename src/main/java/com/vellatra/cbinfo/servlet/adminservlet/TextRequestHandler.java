/*
 * Runs the "system" request named by jdafRequest through the session and shows its output as
 * preformatted text inside a scroll box. Whatever object the request returns is turned into text
 * with toString, so the result type is neither checked nor cast here.
 */
package com.vellatra.cbinfo.servlet.adminservlet;

import com.vellatra.cbinfo.servlet.CBInfoAdminServlet2;
import com.vellatra.jdaf.request.pub.SimpleRequest;
import com.vellatra.jdaf.session.client.SessionFacade;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

//---------------------------------------------------------------------------------------------------------------------

public class TextRequestHandler extends WebRequestHandler {

  //-------------------------------------------------------------------------------------------------------------------

  @Override
  public String execute(CBInfoAdminServlet2 caller, HttpServletRequest servreq, HttpServletResponse response, SessionFacade session, String jdafRequest, RoleDefinition role) throws Exception {
    SimpleRequest req = new SimpleRequest("system", jdafRequest);    
    return HtmlUtils.wrapTextInScrollBoxPre(session.executeRequest(req).getOutput().toString());
  }
  
  //-------------------------------------------------------------------------------------------------------------------

}

//---------------------------------------------------------------------------------------------------------------------
