package com.vellatra.cbinfo.servlet.adminservlet;

import com.vellatra.cbinfo.servlet.CBInfoAdminServlet2;
import com.vellatra.jdaf.session.client.SessionFacade;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 *  Execute request to read a directory, filter and sort results
 */
public class DirectoryListingByDateHandler extends WebRequestHandler {


	/**
	 *  Invoke JDAF system request to read a directory, filter and
	 * sort the results
	 * @param jdafRequest the jdaf request name that produced the rowlist
	 * @see com.vellatra.cbinfo.servlet.adminservlet.WebRequestHandler#execute
	 */
	@Override
	public String execute(CBInfoAdminServlet2 caller, HttpServletRequest servreq, HttpServletResponse response,
			SessionFacade session, String jdafRequest, RoleDefinition role) throws Exception {
		
		return DirectoryListingHandler.readDirectoryOrdered(servreq, response, session, jdafRequest, role, "-3");
	}	
}
