/*
 * Renders the system parameters page as an HTML table, and serves two side actions from the same
 * request. When both setparam and value are present, it sends a "setparam" request and redirects.
 * When showfile is present, it shows that file only if it exactly matches a listed source.
 * Otherwise it strips the common path prefix from the sources, filters and sorts the rows, then
 * rewrites each cell in place as an edit button, a source link or escaped text. It emits the
 * prompt script, the add form when the role has privilege 4, the filter form and the table.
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

/** Handles the parameters table.
 */
public class ParametersHandler extends WebRequestHandler
{
   // Column that holds the edit button
   private static final int EDITCOLUMN = 1;
   // Source of configuration entries
   private static final int SOURCECOLUMN = 4;
   // Text used to identify system default parameters
   private static final String SYSTEM_DEFAULT = "<system default>";

   
   /**
    * Returns an HTML fragment. After a successful set it returns an empty string, because the
    * response has already been redirected.
    */
   @Override
   public String execute(CBInfoAdminServlet2 caller, HttpServletRequest servreq, HttpServletResponse response, SessionFacade session, String jdafRequest, RoleDefinition role) throws Exception
   {
      SimpleRequest req = new SimpleRequest("system", jdafRequest);
      StringBuilder sb = new StringBuilder();
      // Escaped once here, then used for every unlinked system default cell in the render loop.
      String systemdefault_html = HtmlUtils.htmlescape(SYSTEM_DEFAULT);
      
      // Handle setting a parameter value, if parameter was selected
      String setparam = servreq.getParameter("setparam");
      String value = servreq.getParameter("value");
      // Both must be present. The prompt script and the add form always send both names.
      if (setparam!=null && value!=null)
      {
         // The privilege check comes before any request is built. A denial produces the same
         // message as a failed request.
         if (!role.hasPrivilege(4))
         {
            sb.append("<b>SETPARAM(\""+HtmlUtils.htmlescape(setparam) + "\") failed!</b><br/>");
            return sb.toString();
         }
         
         // The input row has two columns. Their order matches the setColumn indices 0 (key) and 1
         // (value) below.
         ColumnMetadata[] cm = new ColumnMetadata[] {
            new ColumnMetadata("key", 5),
            new ColumnMetadata("value", 5)
         };
         SimpleRequest setreq = new SimpleRequest("system", "setparam");
         Row row = new Row(new RowMetadata("setparam", cm));
         row.setColumn(0, new Column(setparam));
         row.setColumn(1, new Column(value));
         setreq.setInput(row);
         PCollection res = session.executeRequest(setreq).getOutput();
         // A null output is the only failure this path detects.
         if (res == null)
         {
            sb.append("<b>SETPARAM(\""+HtmlUtils.htmlescape(setparam) + "\") failed!</b><br/>");
            return sb.toString();
         }

         // The redirect target drops the set action, so reloading the page does not repeat the
         // set. button and redirect are sent by the add form.
         String[] remove = {"setparam", "value", "button", "redirect"};
         String redirecturi = servreq.getRequestURI() + '?' + QueryStringEncoder.genNewQueryString(servreq, (AVP[])null, remove);
         response.sendRedirect(redirecturi);
         return sb.toString();
      }

      // The listing request is "system" with jdafRequest. The cast assumes its output is a
      // RowList.
      PCollection res = session.executeRequest(req).getOutput();
      RowList rl = (RowList)res;

      String showfile = servreq.getParameter("showfile");
      if (showfile != null)
      {
         for (int i=0;i<rl.size();i++)
         {
            Row r = rl.row(i);
            String source = r.column(SOURCECOLUMN).toString();
            // Only an exact match with a source listed in the table opens a file. This check runs
            // before prefix stripping, so it compares full paths.
            if (source != null && source.length()!=0 && showfile.equals(source))
            {
               return AdminServletUtils.showTextFile(session, servreq, showfile, servreq.getParameter("filter"));
            }
         }
         return "<b>File not found</b>";
      }
      
      // Compute and filter out common path prefix
      String pathprefix = null;
      // The loop starts at row 1, so the first row never narrows the prefix. Rows with an empty
      // source are skipped.
      for (int i=1;i<rl.size();i++)    // Do not include first entry
      {
         String source = rl.row(i).column(SOURCECOLUMN).toString();
         if (source.length()==0)
         {
            continue;
         }
         // The prefix is seeded with the first non-empty source, so the first pathPrefix call
         // compares that source with itself.
         if (pathprefix==null)
         {
            pathprefix = source;
         }
         pathprefix = AdminServletUtils.pathPrefix(pathprefix, source);
      }

      // Strip the common prefix from sources, empty sources are the system default
      for (int i=0;i<rl.size();i++)
      {
         Row r = rl.row(i);
         String source = r.column(SOURCECOLUMN).toString();
         if (source.length()==0)
         {
            // An empty source becomes the SYSTEM_DEFAULT text. The render loop recognises that
            // text by equality and leaves it unlinked.
            r.column(SOURCECOLUMN).set(SYSTEM_DEFAULT);
         }
         else
         {
            // Removes the prefix by its length. This expects each non-empty source to begin with
            // pathprefix.
            r.column(SOURCECOLUMN).set(source.substring(pathprefix.length()));
         }
      }

      // Filter as needed
      RowListUtils.filterRowList(rl, servreq.getParameter("filter"));

      // Sort the input rows as asked for
      RowListUtils.sortAndLinkRows(rl, servreq, "1");

      boolean mayedit = role.hasPrivilege(4);
      // setparam and value are removed because the generated script appends fresh ones after this
      // URI.
      String[] remove = {"setparam", "value"};
      String requesturi = servreq.getRequestURI()
         + '?'
         + QueryStringEncoder.genNewQueryString(servreq, (AVP[])null, remove);
      // The script is written before the table, because the edit buttons call setparam() from it.
      genJavascript(requesturi, sb);

      for (int i=0;i<rl.size();i++)
      {
         Row r = rl.row(i);

         // Edit/change buttons
         String edit = "";
         // A button is made only with privilege 4 and a row that is not Hidden, Encrypted or
         // Readonly. Otherwise the cell becomes an empty string. Each script argument is
         // JavaScript-escaped, then the whole onclick value is attribute-escaped.
         if (mayedit &&
            !r.column("Hidden").toBoolean() && !r.column("Encrypted").toBoolean() && !r.column("Readonly").toBoolean())
         edit = HtmlUtils.genButtonOnclick("edit", "edit", 
            HtmlUtils.attrescape("setparam('"
               + AdminServletUtils.javascriptEscape("New value for " +r.column(0).toString()) + "', '"    // Name
               + AdminServletUtils.javascriptEscape(r.column(0).toString()) + "', '"                      // Same, used as key of the parameter
               + AdminServletUtils.javascriptEscape(r.column(2).toString()) + "')"),                      // Value
            (String)null, "myButton2");

         // Every cell is overwritten in place. createRawHtmlTable later emits them unescaped, so
         // each branch must produce HTML-safe text.
         for (int j=0;j<r.size();j++)
         {
            if (j==EDITCOLUMN)
            {
               r.column(j).set(edit);
            }
            else if (j==SOURCECOLUMN)
            {
               // The export Source column
               String source = r.column(j).toString();
               // If source is the system default, just put it in (unlinked)
               if (source.equals(SYSTEM_DEFAULT))
                  r.column(j).set(systemdefault_html);
               else
               {
                  // Link non system default parameters to viewing the source.
                  AVP[] add = { new AVP("showfile", pathprefix + source) };
                  // Prepending pathprefix restores the full path, so the showfile check above
                  // matches it. The "filter" parameter is dropped from the link.
                  String url = servreq.getRequestURI() + "?" + QueryStringEncoder.genNewQueryString(servreq, add, "filter");
                  // The link text is the basename, and the full path appears as the tooltip.
                  r.column(j).set(HtmlUtils.makeLinkTooltip(url, AdminServletUtils.basename(source), pathprefix+source));
               }
            }
            else
            {
               // All other columns are plain values and are HTML-escaped.
               r.column(j).set(HtmlUtils.htmlescape(r.column(j).toString()));
            }
         }
      }

      // Only generate add form if adding will be allowed
      if (role.hasPrivilege(4))
         genAddParamForm(servreq, sb);
         
      HtmlUtils.genFilterFormNoFocus(servreq, sb);

      sb.append(HtmlUtils.beginScrollBox());
      RowListUtils.createRawHtmlTable(sb, rl);
      sb.append(HtmlUtils.endScrollBox());
      return sb.toString();
   }

   /**
    * A GET form with an empty action submits to the current page. Its setparam and value fields
    * feed the set path at the top of execute, including the redirect. The hidden inputs carry the
    * current request context.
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

   // Generates the script that prompts for a new value and reloads the page
   // with the parameter and the encoded value
   private StringBuilder genJavascript(String requesturi, StringBuilder sb)
   {
      sb.append("<script type=\"text/javascript\">\n");
      sb.append("function setparam(text, param, oldvalue)\n");
      sb.append("{\n");
      sb.append("   var newvalue = prompt(text, oldvalue);\n");
      sb.append("   if (newvalue!=null) {\n");
      // requesturi already contains '?', so '&' joins the new pairs. Only the new value is
      // URL-encoded. If the user cancels the prompt it returns null, and nothing happens.
      sb.append("      location.href='" + requesturi + "&setparam=' + param + '&value=' + encodeURIComponent(newvalue);\n");
      sb.append("   }\n");
      sb.append("}\n");
      sb.append("</script>\n");
      sb.append("\n");
      return sb;
   }
}
