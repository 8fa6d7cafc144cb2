/*
 * Renders the admin parameter list and applies single parameter changes. A request carrying both
 * "setparam" and "value" becomes a "setparam" system request answered by a redirect. Otherwise the
 * list from jdafRequest is fetched, and the page either shows one listed source file ("showfile")
 * or shortens, filters and sorts the rows into an HTML table. Privilege 4 gates the set path, the
 * per-row edit buttons and the add form. Both edit routes send GET requests back into the set
 * path, through the setparam() script or the add form.
 */
package com.vellatra.cbinfo.servlet.adminservlet;

import com.vellatra.cbinfo.servlet.CBInfoAdminServlet2;
import com.vellatra.jdaf.pcollection.Column;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vellatra.jdaf.request.pub.SimpleRequest;
import com.vellatra.jdaf.session.client.SessionFacade;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ParametersHandler extends WebRequestHandler
{
   /**
    * Replaces an empty source column; its leading '<' keeps it out of the path prefix and out of
    * file links, just like "<admin console>".
    */
   private static final String SYSTEM_DEFAULT = "<system default>";

   @Override
   public String execute(CBInfoAdminServlet2 caller, HttpServletRequest servreq, HttpServletResponse response, SessionFacade session, String jdafRequest, RoleDefinition role) throws Exception
   {
      SimpleRequest req = new SimpleRequest("system", jdafRequest);
      StringBuilder sb = new StringBuilder();

      // Set new parameter if specified
      String setparam = servreq.getParameter("setparam");
      String value = servreq.getParameter("value");
      if (setparam!=null && value!=null) {
         // Without privilege 4 the request gets the same failure text as a failed set, and nothing
         // is sent to the system.
         if (!role.hasPrivilege(4)) {
            sb.append("<b>SETPARAM(\""+HtmlUtils.htmlescape(setparam)+"\") failed!</b><br/>");
            return sb.toString();
         }

         // Set the parameter
         ColumnMetadata[] cm = {
            new ColumnMetadata("key", 5), new ColumnMetadata("value", 5), new ColumnMetadata("source", 5)
         };
         // The input row holds three columns: the name, the new value and the source "<admin
         // console>". That source later shows in the list as plain text rather than a file link.
         SimpleRequest setreq = new SimpleRequest("system", "setparam");
         Row row = new Row(new RowMetadata("setparam", cm));
         row.setColumn(0, new Column(setparam));
         row.setColumn(1, new Column(value));
         row.setColumn(2, new Column("<admin console>"));
         setreq.setInput(row);
         PCollection res = session.executeRequest(setreq).getOutput();
         // A null output counts as failure, so the error is returned instead of a redirect.
         if (res==null) {
            sb.append("<b>SETPARAM(\""+HtmlUtils.htmlescape(setparam)+"\") failed!</b><br/>");
            return sb.toString();
         }

         // Remove the setting parameters from the query string before redirecting
         String[] remove = { "setparam", "value", "button", "redirect" };
         // The set-related names are removed so the page the browser is sent to just shows the
         // list, and reloading it does not set the value again.
         String redirecturi = servreq.getRequestURI()+'?'+QueryStringEncoder.genNewQueryString(servreq, null, remove);
         response.sendRedirect(redirecturi);
         return sb.toString();
      }
      // Source paths in this list are still full here, which the showfile comparison below relies
      // on.
      RowList rowList = (RowList)session.executeRequest(req).getOutput();

      // Check for 'showfile' parameter
      String showfile = servreq.getParameter("showfile");
      if (showfile!=null) {
         // Only show files that appear in the list
         for (int i=0; i<rowList.size(); i++) {
            Row r = rowList.row(i);
            String source = r.column(4).toString();
            if (source==null || source.length()==0) continue;
            // Only an exact match with a row's full source path is shown; any other value falls
            // through to "File not found".
            if (!showfile.equals(source)) continue;
            return AdminServletUtils.showTextFile(session, servreq, showfile, servreq.getParameter("filter"));
         }
         return "<b>File not found</b>";
      }

      // Shorten file names
      String pathprefix = null;
      for (int i=0; i<rowList.size(); i++) {
         String source = rowList.row(i).column(4).toString();
         // Empty sources become "<system default>" in both the row and the local variable, which
         // also keeps charAt(0) below from failing on an empty string.
         if (source.length()==0) {
            Column column = rowList.row(i).column(4);
            source = SYSTEM_DEFAULT;
            column.set(SYSTEM_DEFAULT);
         }
         // Sources starting with '<' are markers, not files, and take no part in the prefix.
         if (source.charAt(0)=='<') continue;
         // The first file source seeds the prefix, and AdminServletUtils.pathPrefix then combines
         // it with each further one; if no row has a file source, the prefix stays null.
         if (pathprefix==null) pathprefix = source;
         pathprefix = AdminServletUtils.pathPrefix(pathprefix, source);
      }
      for (int i=0; i<rowList.size(); i++) {
         Row r = rowList.row(i);
         String source = r.column(4).toString();
         // Only sources starting with the prefix are cut, so marker sources keep their text; the
         // removed part is added back when the link is built below.
         if (pathprefix==null || !source.startsWith(pathprefix)) continue;
         r.column(4).set(source.substring(pathprefix.length()));
      }

      // Filter on entered string and sort the rows according to URL parameters
      RowListUtils.filterRowList(rowList, servreq.getParameter("filter"));
      // Looked up before sortAndLinkRows turns the column names into sort links
      int hidden = rowList.getMetadata().columnIndex("Hidden"), encrypted = rowList.getMetadata().columnIndex("Encrypted"), readonly = rowList.getMetadata().columnIndex("Readonly");
      RowListUtils.sortAndLinkRows(rowList, servreq, "1");

      // Create javascript for setting parameters
      boolean mayedit = role.hasPrivilege(4);
      String[] remove = { "setparam", "value" };
      // The returned URI always contains '?', so the script can append "&setparam=" directly;
      // setparam and value are removed first so they are not repeated.
      String requesturi = servreq.getRequestURI()+'?'+QueryStringEncoder.genNewQueryString(servreq, null, remove);
      genJavascript(requesturi, sb);

      // Build rows
      for (int i=0; i<rowList.size(); i++) {
         Row r = rowList.row(i);

         // Insert edit button
         String edit = "";
         if (mayedit) {
            // Hidden, encrypted and read-only parameters get no edit button. For the others, the
            // button passes a prompt text, the name from column 0 and the current value from
            // column 2 to setparam().
            if (!r.column(hidden).toBoolean() && !r.column(encrypted).toBoolean() && !r.column(readonly).toBoolean()) {
               edit = HtmlUtils.genButtonOnclick("edit", "edit", "setparam('"+HtmlUtils.javascriptstringescapesingle("New value for "+r.column(0).toString())+"', '"+HtmlUtils.javascriptstringescapesingle(r.column(0).toString())+"', '"+HtmlUtils.javascriptstringescapesingle(r.column(2).toString())+"')", null, "myButton2");
            }
         }

         // Build columns
         for (int j=0; j<r.size(); j++) {
            // Edit button column
            if (j==1) {
               // Column 1 is overwritten with the button markup, or with an empty string when this
               // row may not be edited.
               r.column(j).set(edit);
            }
            // Process source
            else if (j==4) {
               String source = r.column(j).toString();
               // Marker sources are only escaped. File sources become links whose showfile value
               // is the prefix plus the shortened name, which is the full path the showfile check
               // compares. The link shows the basename as text and the full path as tooltip.
               if (source.startsWith("<")) {
                  r.column(j).set(HtmlUtils.htmlescape(source));
               }
               else {
                  AVP[] add = { new AVP("showfile", pathprefix+source) };
                  String url = servreq.getRequestURI()+"?"+QueryStringEncoder.genNewQueryString(servreq, add, "filter");
                  r.column(j).set(HtmlUtils.makeLinkTooltip(url, AdminServletUtils.basename(source), pathprefix+source));
               }
            }
            else {
               // Every other cell is escaped in place, so each cell is either generated markup or
               // escaped text by the time the table is written.
               r.column(j).set(HtmlUtils.htmlescape(r.column(j).toString()));
            }
         }
      }

      // The add form needs the same privilege as the edit buttons and the set path.
      if (role.hasPrivilege(4))
         genAddParamForm(servreq, sb);
      HtmlUtils.genFilterFormNoFocus(servreq, sb);
      sb.append(HtmlUtils.beginScrollBox());
      RowListUtils.createRawHtmlTable(sb, rowList);
      sb.append(HtmlUtils.endScrollBox());
      return sb.toString();
   }

   /**
    * Builds a GET form with an empty action, so it submits to the current page. Its "setparam" and
    * "value" fields are the pair the set path checks for, and "button" and "redirect" are among
    * the names that path removes before redirecting. The form also carries whatever hidden fields
    * HtmlUtils.genHiddenInputFields adds from the request.
    */
   private StringBuilder genAddParamForm(HttpServletRequest servreq, StringBuilder sb)
   {
      sb.append("<form name=\"addparamform\" method=\"GET\" action=\"\">\n");
      sb.append("   <b>Name </b><input name=\"setparam\" type=\"text\" value=\"\" size=\"40\" title=\"Name of parameter to add\">\n");
      sb.append("   <b>Value </b><input name=\"value\" type=\"text\" value=\"\" size=\"40\" title=\"Value of parameter to add\">\n");
      sb.append("   <input name=\"redirect\" type=\"hidden\" value=\"\">\n");
      HtmlUtils.genHiddenInputFields(sb, servreq);
      sb.append("   <button name=\"button\" class=\"myButton\" type=\"submit\" title=\"Add a new parameter with the specified name and value.  Parameters set this way only persist until the system is restarted or the configuration is reloaded.\">Add New Parameter</button><br/>\n");
      sb.append("</form>\n");
      sb.append("<hr/><br/>\n");
      return sb;
   }

   /**
    * Emits setparam(text, param, oldvalue), which opens a prompt prefilled with the old value.
    * Unless the prompt is cancelled, it navigates to requesturi with the name and new value
    * URI-encoded. An empty answer is still sent and sets the value to an empty string.
    */
   private StringBuilder genJavascript(String requesturi, StringBuilder sb)
   {
      // Create javascript
      sb.append("<script type=\"text/javascript\">\n"+
                "function setparam(text, param, oldvalue)\n"+
                "{\n"+
                "   var newvalue = prompt(text, oldvalue);\n"+
                "   if (newvalue!=null) {\n"+
                "      location.href='"+HtmlUtils.javascriptstringescapesingle(requesturi)+"&setparam=' + encodeURIComponent(param) + '&value=' + encodeURIComponent(newvalue);\n"+
                "   }\n"+
                "}\n"+
                "</script>\n"+
                "\n");
      return sb;
   }
}
