/*
 * Decrypts the value of the param request parameter with a JDAFParamEncrypter and shows the
 * result, or the failure, as preformatted text.
 */
package com.vellatra.cbinfo.servlet.adminservlet;

import com.vellatra.cbinfo.servlet.CBInfoAdminServlet2;
import com.vellatra.jdaf.log.server.JdafLogger;
import com.vellatra.jdaf.paramencryption.JDAFParamEncrypter;
import com.vellatra.jdaf.paramencryption.ParamEncrypter;
import com.vellatra.jdaf.session.client.SessionFacade;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Decrypt a parameter
 */
public class DecryptHandler extends WebRequestHandler {

	/* (non-Javadoc)
	 * @see com.vellatra.cbinfo.servlet.adminservlet.WebRequestHandler#execute(com.vellatra.cbinfo.servlet.CBInfoAdminServlet2, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, com.vellatra.jdaf.session.client.SessionFacade, java.lang.String, com.vellatra.cbinfo.servlet.adminservlet.RoleDefinition)
	 */
	@Override
	public String execute(CBInfoAdminServlet2 caller, HttpServletRequest servreq, HttpServletResponse response,
			SessionFacade session, String jdafRequest, RoleDefinition role) throws Exception {
		
		StringBuilder sb = new StringBuilder();	
		
		ParamEncrypter enc = new JDAFParamEncrypter();
		String param = servreq.getParameter("param");
		// Without param, the error is returned as is and is not wrapped in a pre block.
		if (param == null)
			return "<b>ERROR: missing 'param' parameter</b>";
		try {
			String plain = enc.decrypt(param);
			// Both the input and the decrypted text are HTML-escaped before they are placed on the
			// page.
			sb.append("The encrypted parameter\n\n        '" + HtmlUtils.htmlescape(param) + "'\n\ndecrypts to\n\n        '" + HtmlUtils.htmlescape(plain) +"'");
		}
		catch (Exception e) {
			(new JdafLogger(DecryptHandler.class)).error(e);
			// Any decryption exception is logged and reported on the page instead of propagating,
			// so the handler still returns normal output.
			sb.append("Decryption failed for '" + HtmlUtils.htmlescape(param) + "': " + HtmlUtils.htmlescape(e.toString()));
		}
		
		return HtmlUtils.wrapTextInPreBlock(sb.toString());
	}

	
}
