/*
 * Renders a page that turns a typed password into a hash string for the Admin Console
 * configuration. A POST with both "password" and "retype" shows either the hash, with an optional
 * Caps Lock warning and an example param line, or the reason it was refused, followed by a login
 * button. Every request then gets the password form, which posts back to the same URI.
 */
package com.vellatra.cbinfo.servlet.adminservlet;

import com.vellatra.cbinfo.servlet.CBInfoAdminServlet2;
import com.vellatra.jdaf.session.client.SessionFacade;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PasswordHasherHandler extends WebRequestHandler
{
   @Override
   public String execute(CBInfoAdminServlet2 caller, HttpServletRequest servreq, HttpServletResponse response, SessionFacade session, String jdafRequest, RoleDefinition role) throws Exception
   {
      StringBuilder sb = new StringBuilder();
      if (servreq.getMethod().equals("POST")) {
         String password = servreq.getParameter("password");
         String retype = servreq.getParameter("retype");
         // A POST lacking either field shows no result block, only the form.
         if (password!=null && retype!=null) {
            sb.append("<br/>");
            // Both fields are trimmed before comparison and the length check, so "  abcd " counts
            // as "abcd", four characters, and is refused as too short.
            password = password.trim();
            retype = retype.trim();
            if (password.equals(retype)) {
               if (password.length()>=5) {
                  // The warning is only added above the result; it does not stop the hash from
                  // being generated.
                  if (PasswordHasher.capsLockWarn(password))
                     sb.append("<b><font color=\"red\">WARNING: Password contains mostly uppercase letters, check CAPS LOCK!</font></b><br/><br/>\n");
                  // A hash is produced only when the two entries match and the trimmed length is
                  // at least five.
                  String hash = PasswordHasher.newHashFromPassword(password);
                  sb.append("The password hashes to: <br/>\n"+
                            "<br/>\n"+
                            "<tt>"+HtmlUtils.htmlescape(hash)+"</tt><br/>\n"+
                            "<br/>\n");
                  sb.append("To use the password hash, copy and paste it into a custom configuration file.<br/>\n"+
                            "<br/>\n");
                  sb.append("Example:<br/>\n"+
                            "<br/>\n");
                  // The hash is escaped inside the example so its literal text can be copied from
                  // the page.
                  sb.append("<pre>    &lt;param name=\"cbinfo.admin.adminpass\"&gt;"+HtmlUtils.htmlescape(hash)+"&lt;/param&gt;</pre><br/>\n");
                  sb.append("to set the Admin Console admin password (\"adminpass\").<br/>\n"+
                            "<br/>\n");
               }
               else {
                  sb.append("Password too short, try again");
               }
            }
            else {
               sb.append("The typed passwords differ, try again");
            }
            sb.append("<br/>\n");
            // The login button follows both a generated hash and either error message.
            sb.append(HtmlUtils.genButtonCommand("login", "Go To Login Page", "login", "Go to login page"));
            sb.append("<br/>\n"+
                      "<hr/>\n");
         }
      }
      String target = servreq.getParameter("target");
      // Without a "target" parameter the form falls back to "passwordhasher", and the value is
      // posted back in a hidden field.
      if (target==null) target = "passwordhasher";
      sb.append("<br/>Enter new password to hash (will not be echoed).  Password must be at least 5 characters long.<br/>\n"+
                "Note that the same password will give a different result every time it is hashed.<br/>\n"+
                "<br/>\n");
      sb.append("<table border=\"0\">\n");
      sb.append("<form name=\"passwordhashform\" method=\"POST\" action=\""+HtmlUtils.attrescape(servreq.getRequestURI())+"\">\n");
      sb.append("   <input name=\"target\" type=\"hidden\" value=\""+HtmlUtils.attrescape(target)+"\">\n");
      sb.append("   <tr><td><b>Password</b></td><td>\n");
      // Password-type inputs keep the entry from being echoed, as the instruction text above
      // states.
      sb.append("   <input name=\"password\" type=\"password\" autocomplete=\"off\" value=\"\" size=\"20\"><br/>\n");
      sb.append("   <tr><td><b>Retype</b></td><td>\n");
      sb.append("   <input name=\"retype\" type=\"password\" autocomplete=\"off\" value=\"\" size=\"20\"><br/>\n");
      sb.append("   <tr><td>\n");
      // An incoming "nojquery" value is copied into a hidden field so it survives the post.
      if (servreq.getParameter("nojquery")!=null)
         sb.append("   <input name=\"nojquery\" type=\"hidden\" value=\""+HtmlUtils.attrescape(servreq.getParameter("nojquery"))+"\"><br/>\n");
      sb.append("   <button name=\"button\" class=\"myButton\" type=\"submit\" title=\"Return the hash that corresponds to the entered password\">Generate Password Hash</button><br/></td><td>\n");
      sb.append("</form>\n");
      sb.append("</table>\n");
      sb.append("<script type=\"text/javascript\">\n");
      sb.append("   document.passwordhashform.password.focus();\n");
      sb.append("</script>\n");
      return sb.toString();
   }
}
