/*
 * Renders an admin page that encrypts a typed parameter value and shows the ciphertext with a
 * sample encrypted param element for a configuration file. A POST carrying "param" builds the
 * result block first. Every request that gets past the missing-parameter check then receives the
 * entry form, which posts back to the same URI.
 */
package com.vellatra.cbinfo.servlet.adminservlet;

import com.vellatra.cbinfo.servlet.CBInfoAdminServlet2;
import com.vellatra.jdaf.paramencryption.JDAFParamEncrypter;
import com.vellatra.jdaf.paramencryption.ParamEncrypter;
import com.vellatra.jdaf.session.client.SessionFacade;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ParamEncrypterHandler extends WebRequestHandler
{
   @Override
   public String execute(CBInfoAdminServlet2 caller, HttpServletRequest servreq, HttpServletResponse response, SessionFacade session, String jdafRequest, RoleDefinition role) throws Exception
   {
      StringBuilder sb = new StringBuilder();
      if (servreq.getMethod().equals("POST")) {
         String param = servreq.getParameter("param");
         // A POST without "param" returns only this message, with no form to retry from.
         if (param==null)
            return "<b>INTERNAL ERROR: Missing POST parameters</b>";
         // Surrounding whitespace is dropped before encryption, so " secret " and "secret" are
         // encrypted as the same plaintext.
         param = param.trim();
         ParamEncrypter enc = new JDAFParamEncrypter();
         // A new JDAFParamEncrypter is created for each request, and nothing is kept between
         // calls.
         String cipher = enc.encrypt(param);
         // Both plaintext and ciphertext are HTML-escaped before they are placed in the page.
         sb.append("<br/>\n"+
                   "The parameter value \"<tt>"+HtmlUtils.htmlescape(param)+"</tt>\" encrypts to:<br/>\n"+
                   "<br/>\n"+
                   "<tt>&nbsp;&nbsp;&nbsp;"+HtmlUtils.htmlescape(cipher)+"</tt><br/>\n"+
                   "<br/>\n");
         sb.append("Example of using this encrypted parameter value:<br/>\n"+
                   "<br/>\n");
         sb.append("<pre>    &lt;param name=\"<it>my.parameter.name</it>\" encrypted=\"true\"&gt;\n");
         sb.append("        "+HtmlUtils.htmlescape(cipher)+"\n");
         sb.append("    &lt;/param&gt;</pre><br/>\n");
         sb.append("Remember to replace <tt><it>my.parameter.name</it></tt> by the actual parameter name to use.<br/>\n");
         sb.append("<br/><hr/>");
      }
      sb.append("<br/>\n"+
                "Enter parameter value to encrypt.  Note that the same plaintext will generate different ciphertexts on each call.<br/>\n"+
                "<br/>\n");
      sb.append("<table border=\"0\">\n");
      // The request URI goes into an attribute, so it uses attrescape rather than htmlescape; the
      // hidden target field sends "paramencrypter" with each post.
      sb.append("<form name=\"paramencryptform\" method=\"POST\" action=\""+HtmlUtils.attrescape(servreq.getRequestURI())+"\">\n");
      sb.append("   <input name=\"target\" type=\"hidden\" value=\"paramencrypter\"><br/>\n");
      sb.append("   <tr><td><b>Parameter</b></td><td>\n");
      sb.append("   <input name=\"param\" type=\"text\" autocomplete=\"off\" value=\"\" size=\"80\"><br/>\n");
      sb.append("   <tr><td>\n");
      // An incoming "nojquery" value is copied into a hidden field so the post keeps it.
      if (servreq.getParameter("nojquery")!=null)
         sb.append("   <input name=\"nojquery\" type=\"hidden\" value=\""+HtmlUtils.attrescape(servreq.getParameter("nojquery"))+"\"><br/>\n");
      sb.append("   <button name=\"button\" class=\"myButton\" type=\"submit\" title=\"Submit entered parameter and return the encrypted version\">Encrypt Parameter</button></td><td><br/>\n");
      sb.append("</form>\n");
      sb.append("</table>\n\n");
      // The input gets focus so the value can be typed at once.
      sb.append("<script type=\"text/javascript\">\n");
      sb.append("   document.paramencryptform.param.focus();\n");
      sb.append("</script>\n");
      return sb.toString();
   }
}
