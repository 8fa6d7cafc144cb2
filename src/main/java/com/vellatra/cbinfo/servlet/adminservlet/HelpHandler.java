/*
 * Builds a fixed help page on turning off password validation, with its two links made from the
 * current request URL, and returns it inside a scroll box pre block.
 */
package com.vellatra.cbinfo.servlet.adminservlet;

import com.vellatra.cbinfo.servlet.CBInfoAdminServlet2;
import com.vellatra.jdaf.session.client.SessionFacade;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HelpHandler extends WebRequestHandler {
	public HelpHandler() {
		super();
	}

	@Override
	public String execute(CBInfoAdminServlet2 caller, HttpServletRequest servreq, HttpServletResponse response,
			SessionFacade session, String jdafRequest, RoleDefinition role) throws Exception {
		StringBuilder sb = new StringBuilder();

		sb.append("<b>Turning off Password Validation</b>\n\n");
		sb.append("To turn off password validation for Admin Console2 (for in-house development):\n\n");
		sb.append("Add the line \"" + HtmlUtils
				.htmlescape("<param name=\"cbinfo.admin.nopasswordrequired\">true</param>") + "\" to a local configuration file.\n");
		sb.append("\n");
		sb.append("Tomcat must be restarted for this change to take effect and cookies cleared.\n");
		// makeLink uses the URL as the link text, escaping it with htmlescape and escaping the
		// href with attrescape.
		sb.append("This allows direct access to the admin servlet at " + HtmlUtils
				.makeLink(servreq.getRequestURL().toString()) + "\n");
		sb.append("\n");
		sb.append(
				"Note that it is still possible to log in through the login page " + HtmlUtils
						.makeLink(servreq.getRequestURL() + "?" + "login") + ".\n");
		sb.append("\n");

		// wrapHtmlInScrollBoxPre adds no escaping; sb already holds escaped text and real tags, so
		// escaping it again would show the tags as literal text.
		return HtmlUtils.wrapHtmlInScrollBoxPre(sb.toString());
	}
}
