/*
 * Contract for a request processor that receives the servlet, its request and response, the global
 * resources, the session facade and the final input parameters; any failure is reported as a
 * checked Exception.
 */
package com.vellatra.cbinfo.servlet.pagedispatcher;

import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.jdaf.pcollection.URLParam;
import com.vellatra.jdaf.session.client.SessionFacade;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface ExternalProcessorInterface {

	public void process(
			HttpServlet 		servlet,
			HttpServletRequest 	request,
			HttpServletResponse response, 
			GlobalRessources	globalRessources,
			SessionFacade	sessionInfo,
			URLParam						finalInputParams)
			throws Exception;

}
