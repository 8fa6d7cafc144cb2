/*
 * Encrypts a value typed into a form and shows how to use the result. On a POST it trims the param
 * field, encrypts it with JDAFParamEncrypter and prints the escaped plaintext, the ciphertext and
 * a sample param element with encrypted="true". On every request it then emits the form, which
 * posts back to the same URI, plus a script that focuses the input field.
 */
package com.vellatra.cbinfo.servlet.adminservlet;

import com.vellatra.cbinfo.servlet.CBInfoAdminServlet2;
import com.vellatra.jdaf.paramencryption.JDAFParamEncrypter;
import com.vellatra.jdaf.paramencryption.ParamEncrypter;
import com.vellatra.jdaf.session.client.SessionFacade;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Handles parameter encryption
 */
public class ParamEncrypterHandler extends WebRequestHandler
{
	@Override
	public String execute(CBInfoAdminServlet2 caller, HttpServletRequest servreq, HttpServletResponse httpserv, SessionFacade session, String jdafRequest, RoleDefinition role) throws Exception
	{
		StringBuilder sb = new StringBuilder();

		/* Process any request */
		if (servreq.getMethod().equals("POST")) {
			/* Get parameter */
			String param = servreq.getParameter("param");
			// Null means the field was absent; an empty or blank field is still encrypted as an
			// empty string.
			if (param == null)
				return "<b>INTERNAL ERROR: Missing POST parameters</b>";
			// Trimming keeps stray leading or trailing spaces out of the plaintext.
			param = param.trim();

			/* Encrypt it */
			ParamEncrypter enc = new JDAFParamEncrypter();
			// As the form text states, the same plaintext gives a different ciphertext on each
			// call, so results cannot be matched against earlier ones.
			String cipher = enc.encrypt(param);

			/* Display the parameter ciphertext */
			sb.append("<br/>\n"
					+ "The parameter value \"<tt>" + HtmlUtils.htmlescape(param) + "</tt>\" encrypts to:<br/>\n"
					+ "<br/>\n"
					+ "<tt>&nbsp;&nbsp;&nbsp;" + HtmlUtils.htmlescape(cipher) + "</tt><br/>\n"
					+ "<br/>\n");

			/* Dump the param encryption syntax */
			sb.append("Example of using the encrypted parameter value:<br/>\n"
					+ "<br/>\n"
					+ "<pre>   &lt;param name=\"<it>my.parameter.name</it>\" encrypted=\"true\"&gt;\n");
			// The ciphertext is escaped again because it is printed inside the pre block of the
			// example.
			sb.append("      " + HtmlUtils.htmlescape(cipher) + "\n");
			sb.append("   &lt;/param&gt;</pre><br/>\n");
			sb.append("Remember to replace <tt><it>my.parameter.name</it></tt> by the actual parameter name to use.<br/>\n");

			sb.append("<br/><hr/>");
		}

		/* Generate a form */
		sb.append("<br/>\n"
				+ "Enter parameter value to encrypt.  Note that the same plaintext will generate different ciphertexts on each call.<br/>\n"
				+ "<br/>\n");
		sb.append("<table border=\"0\">\n");
		sb.append("<form name=\"paramencryptform\" method=\"POST\" action=\""
				+ HtmlUtils.attrescape(servreq.getRequestURI()) + "\">\n");
		sb.append("   <input name=\"target\" type=\"hidden\" value=\"paramencrypter\"><br/>\n");
		sb.append("   <tr><td><b>Parameter</b></td><td>\n");
		// autocomplete="off" asks the browser not to remember the typed plaintext.
		sb.append("   <input name=\"param\" type=\"text\" autocomplete=\"off\" value=\"\" size=\"80\"><br/>\n");
		sb.append("   <tr><td>\n");
		// nojquery is carried into the POST when present so the next page keeps it; it is
		// attribute-escaped because it comes from the request.
		if (servreq.getParameter("nojquery") != null)
			sb.append("   <input name=\"nojquery\" type=\"hidden\" value=\"" + HtmlUtils.attrescape(servreq.getParameter("nojquery")) + "\"><br/>\n");
		sb.append("   <button name=\"button\" class=\"myButton\" type=\"submit\" title=\"Submit entered parameter and return the encrypted version\">Encrypt Parameter</button></td><td><br/>\n");
		sb.append("</form>\n");
		sb.append("</table>\n\n");

		/* Handler to automatically focus on first field */
		sb.append("<script type=\"text/javascript\">\n");
		// This line depends on the form name paramencryptform and the input name param set above.
		sb.append("   document.paramencryptform.param.focus();\n");
		sb.append("</script>\n");

		return sb.toString();
	}
}
