package com.vellatra.cbinfo.servlet.adminservlet;

import com.vellatra.cbinfo.servlet.CBInfoAdminServlet2;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.request.pub.SimpleRequest;
import com.vellatra.jdaf.session.client.SessionFacade;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Handles Profiles table, showing what profiles are available.
 */
public class ProfilesHandler extends WebRequestHandler
{
   private static final int PROFILECOLUMN = 0;
   private static final int MAPFILECOLUMN = 1;

   @Override
   public String execute(CBInfoAdminServlet2 caller, HttpServletRequest servreq, HttpServletResponse response, SessionFacade session, String jdafRequest, RoleDefinition role) throws Exception
   {
      SimpleRequest req = new SimpleRequest("system", jdafRequest);

      RowList rl = (RowList)session.executeRequest(req).getOutput();

      // Intercept request for mapfile, and if not a complete match of one entry in the map file
      // column, just deny, so only files listed in the table can be read.
      String showfile = servreq.getParameter("showmapfile");
      if (showfile != null)
      {
         for (int i=0;i<rl.size();i++)
         {
            Row r = rl.row(i);
            String mapfile = r.column(MAPFILECOLUMN).toString();
            if (mapfile != null && mapfile.length()!=0 && showfile.equals(mapfile))
            {
               return AdminServletUtils.showTextFile(session, servreq, showfile, servreq.getParameter("filter"));
            }
         }
         return "<b>File not found</b>";
      }
      
      // Link profiles to their profile page and map files to their contents
      ColumnReplacement profilecol = new ColumnReplacement(rl, PROFILECOLUMN);
      ColumnReplacement mapfilecol = new ColumnReplacement(rl, MAPFILECOLUMN);
      for (int i=0;i<rl.size();i++)
      {
         Row r = rl.row(i);
         // First update profiles entries
         String profile = r.column(PROFILECOLUMN).toString();
         AVP[] add = {
            new AVP("command", "profile"),
            new AVP("profile", profile)
         };
         String url = servreq.getRequestURI() + "?" + QueryStringEncoder.genNewQueryString(servreq, add);
         profilecol.setReplacement(i, HtmlUtils.makeLink(url, profile));
         
         // Next update map file entries, only if non-null
         String mapfile = r.column(MAPFILECOLUMN).toString();
         if (mapfile != null)
         {
            add = new AVP[] { new AVP("showmapfile", mapfile) };
            String basename = AdminServletUtils.basename(mapfile);
            url = servreq.getRequestURI() + "?" + QueryStringEncoder.genNewQueryString(servreq, add);
            mapfilecol.setReplacement(i, HtmlUtils.makeLink(url, basename), basename);
         }
      }

      // Filter as needed
      RowListUtils.filterRowList(rl, servreq.getParameter("filter"), profilecol, mapfilecol);
      // Sort the input rows as asked for
      RowListUtils.sortAndLinkRows(rl, servreq);
      RowListUtils.htmlEscapeRowList(rl, PROFILECOLUMN, MAPFILECOLUMN);

      StringBuilder sb = new StringBuilder();
      HtmlUtils.genFilterForm(servreq, sb);
      sb.append(HtmlUtils.beginScrollBox());
      RowListUtils.createRawHtmlTable(sb, rl);
      sb.append(HtmlUtils.endScrollBox());
      return sb.toString();
   }
}
