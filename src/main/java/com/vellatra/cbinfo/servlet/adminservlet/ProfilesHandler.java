/*
 * Lists profiles from the jdafRequest system request as a filtered, sortable HTML table, or shows
 * one listed map file when "showmapfile" is given. Link markup for the profile name, map file,
 * capabilities URL and permission level cells is recorded in ColumnReplacement objects. These are
 * passed to the filter step before sorting and escaping.
 */
package com.vellatra.cbinfo.servlet.adminservlet;

import com.vellatra.cbinfo.servlet.CBInfoAdminServlet2;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.request.pub.SimpleRequest;
import com.vellatra.jdaf.session.client.SessionFacade;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ProfilesHandler extends WebRequestHandler
{
   @Override
   public String execute(CBInfoAdminServlet2 caller, HttpServletRequest servreq, HttpServletResponse response, SessionFacade session, String jdafRequest, RoleDefinition role) throws Exception
   {
      SimpleRequest req = new SimpleRequest("system", jdafRequest);
      RowList rl = (RowList)session.executeRequest(req).getOutput();

      // Check for 'showmapfile' parameter
      String showfile = servreq.getParameter("showmapfile");
      // Only the exact map file path of a listed row can be shown; any other value gets "File not
      // found".
      if (showfile!=null) {
         // Only show files that appear in the list
         for (int i=0; i<rl.size(); i++) {
            Row r = rl.row(i);
            String mapfile = r.column(4).toString();
            if (mapfile==null || mapfile.length()==0) continue;
            if (!showfile.equals(mapfile)) continue;
            return AdminServletUtils.showTextFile(session, servreq, showfile, servreq.getParameter("filter"));
         }
         return "<b>File not found</b>";
      }
      ColumnReplacement profilecol = new ColumnReplacement(rl, 0);
      ColumnReplacement mapfilecol = new ColumnReplacement(rl, 4);
      ColumnReplacement getcapcol = new ColumnReplacement(rl, 5);
      // The permission level column is found by name, unlike the fixed indexes 0, 4 and 5.
      int plcol = rl.getMetadata().columnIndex("permissionlevel");
      ColumnReplacement plcolrepl = new ColumnReplacement(rl, plcol);
      for (int i=0; i<rl.size(); i++) {
         // Create links
         Row r = rl.row(i);
         String profile = r.column(0).toString();
         // The profile link keeps the current query string and adds command=profile and the
         // profile name.
         AVP[] add = { new AVP("command", "profile"), new AVP("profile", profile) };
         String url = servreq.getRequestURI()+"?"+QueryStringEncoder.genNewQueryString(servreq, add);
         profilecol.setReplacement(i, HtmlUtils.makeLinkTooltip(url, profile, "Show the profile definition"));

         // Create link for map file name
         String mapfile = r.column(4).toString();
         // The capabilities and spatial map links are built only for rows where a map file value
         // is present.
         if (mapfile!=null) {
            add = new AVP[] { new AVP("showmapfile", mapfile) };
            String basename = AdminServletUtils.basename(mapfile);
            url = servreq.getRequestURI()+"?"+QueryStringEncoder.genNewQueryString(servreq, add, "filter");
            // The map file link shows only the basename, carries the full path as tooltip, and
            // points back here with showmapfile set to that path.
            mapfilecol.setReplacement(i, HtmlUtils.makeLinkTooltip(url, basename, mapfile), basename);

            // Create link for GetCap
            url = r.column(5).toString();
            // Column 5 holds the capabilities URL; it becomes the target of a new-window link and
            // is then blanked in the row.
            getcapcol.setReplacement(i, HtmlUtils.makeLinkNewWindowTooltip(url, "WMS GetCapabilities", url));
            r.column(5).set("");

            // Create link for spatial map
            url = "/spatialmap?profile="+URLParamEncoder.encode(profile);
            // The profile name is URL-encoded into the spatial map link, whose visible text is the
            // row's permission level value.
            plcolrepl.setReplacement(i, HtmlUtils.makeLinkNewWindowTooltip(url, r.column(plcol).toString(), "Open the profile in a new tab"));
         }
      }
      RowListUtils.filterRowList(rl, servreq.getParameter("filter"), profilecol, mapfilecol, getcapcol, plcolrepl);
      RowListUtils.sortAndLinkRows(rl, servreq);
      RowListUtils.htmlEscapeRowList(rl, 0, 4, 5, plcol);

      // Create HTML
      StringBuilder sb = new StringBuilder(16384);
      HtmlUtils.genFilterForm(servreq, sb);
      sb.append(HtmlUtils.beginScrollBox());
      RowListUtils.createRawHtmlTable(sb, rl);
      sb.append(HtmlUtils.endScrollBox());
      return sb.toString();
   }
}
