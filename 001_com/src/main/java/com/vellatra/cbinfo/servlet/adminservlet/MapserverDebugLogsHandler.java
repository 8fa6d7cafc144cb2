/*
 * Serves the admin page that controls MapServer debug logging and lists its log files. A request
 * with an "operation" parameter is handled first: after a privilege check, "delete" removes the
 * matching log files directly, while "start" and "stop" are sent with the chosen levels as a
 * "system" request through the session, and the browser is then redirected to the same page
 * without those parameters. A "showfile" parameter displays one file, but only a name found in the
 * current listing. Otherwise the page shows the on/off state, buttons, level selectors and a
 * filtered, sorted table of log files that link to their own view.
 */
package com.vellatra.cbinfo.servlet.adminservlet;

import com.vellatra.cbinfo.global.CBInfoParam;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.request.server.system.SystemUtils;
import com.vellatra.cbinfo.servlet.CBInfoAdminServlet2;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vellatra.jdaf.request.pub.SimpleRequest;
import com.vellatra.jdaf.session.client.SessionFacade;

import java.io.File;
import java.io.FilenameFilter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MapserverDebugLogsHandler extends WebRequestHandler
{
   /**
    * Index of the file name column in the row list built from the log directory; the listing loop
    * reads it and then overwrites it with a link.
    */
   public static final int FILENAMECOLUMN = 0;

   /**
    * Values and labels are parallel: debuglevels[i] is shown as debuglevelnames[i] in each level
    * selector, so both arrays must keep the same length and order.
    */
   public static final String[] debuglevels = 
   {
      "0",
      "1",
      "2",
      "3",
      "4",
      "5"
   };
   
   public static final String[] debuglevelnames = 
   {
      "0. No debugging",
      "1. Errors and notices",
      "2. Map Tuning",
      "3. Verbose debug",
      "4. Very verbose debug",
      "5. Very, very verbose debug"
   };
   
   @Override
   public String execute(  CBInfoAdminServlet2 caller,
                           HttpServletRequest servreq, 
                           HttpServletResponse response,
                           SessionFacade session,
                           String jdafRequest, 
                           RoleDefinition role) throws Exception
   {
      SimpleRequest req = new SimpleRequest("system",jdafRequest);
      CBInfoParam param = GlobalRessources.getInstance().getCBInfoParam();
      StringBuilder sb = new StringBuilder();
      
      // Accepts names of the form msdebug_*.log. The same filter drives both the listing and the
      // delete operation, so delete only removes files this page can list.
      FilenameFilter filter = new FilenameFilter()
      {
         @Override
         public boolean accept(File f, String filename)
         {
            return  filename.startsWith("msdebug_") 
                     && 
                     filename.endsWith(".log");
         }
      };

      String dir = GlobalRessources.getInstance().
                        getCBInfoParam().
                        getLocalStringValue("cbinfo.log.dir");
      
      // Check if an operation is to be performed
      String operation = servreq.getParameter("operation"); 
      if(operation != null)
      {
         // Both levels are read as raw strings and are null when absent, as on the stop link,
         // which carries neither.
         String debuglevel =servreq.getParameter("debuglevel");
         String layerdebuglevel =servreq.getParameter("layerdebuglevel");
         // The privilege check comes before the operation name is checked, so an unprivileged user
         // gets the privilege message for any operation value.
         if(!role.hasPrivilege(4)) // check privileges
            return "<b>INSUFFICIENT PRIVILEGES</b>";
         if(   !operation.equals("start") && 
               !operation.equals("stop") && 
               !operation.equals("delete"))
            return "<b>UNSUPPORTED OPERATION</b>";
         // Delete works directly on the log directory and never reaches the session request.
         if(operation.equals("delete"))
            SystemUtils.deleteFiles(dir,filter);
         else 
         {  ColumnMetadata[] cm = {new ColumnMetadata("operation",     5),
                                   new ColumnMetadata("debuglevel",    5),
                                   new ColumnMetadata("layerdebuglevel",5)
                                   };
            // The input row is named after jdafRequest and holds operation, debuglevel and
            // layerdebuglevel at columns 0 to 2, the order the sets below rely on.
            Row row = new Row(new RowMetadata(jdafRequest,cm));
            row.column(0).set(operation);
            row.column(1).set(debuglevel);
            row.column(2).set(layerdebuglevel);
            req.setInput(row);
            session.executeRequest(req);
         }
         
         // Redirect to the page without the operation parameters
         String[] remove = {"operation","debuglevel","layerdebuglevel"};
         response.sendRedirect(  servreq.getRequestURL() + "?" +
                                 QueryStringEncoder.genNewQueryString(servreq,null,remove)); 
         // The response is already a redirect, so the body is empty; a browser reload then fetches
         // the plain page instead of repeating the operation.
         return "";
      }
      
      // Generate rowlist of the debug log files
      RowList rl = SystemUtils.applDirectoryToRowList(dir,filter);
      
      // The requested name is opened only when it equals a name in the listing just built, so
      // showfile reaches only msdebug_*.log files in the log directory; no match gives the
      // not-found message.
      String showfile= servreq.getParameter("showfile");
      if(showfile != null)
      {
         for(int i = 0; i < rl.size(); i++)
         {
            Row r = rl.row(i);
            String filename = r.column(0).toString();
            // Null or empty names in the listing are skipped so they can never match the request.
            if(filename != null && filename.length() != 0 && showfile.equals(filename))
               return AdminServletUtils.showTextFile( session,
                                                      servreq, 
                                                      showfile, 
                                                      servreq.getParameter("filter"));
         }
         return "<b>File not found</b>";
      }
      
      // get debug parameters
      String debuglevel = param.getLocalStringValue("cbinfo.mapserver.debug.level");
      String layerdebuglevel = param.getLocalStringValue("cbinfo.mapserver.layer.debug.level");
           
      // Logging counts as on when either level is anything other than "off".
      boolean debugging = !debuglevel.equals("off") || !layerdebuglevel.equals("off");
      
      // The default 5 stays when a level does not parse, e.g. "off" leaves its selector on level
      // 5, while a setting of "2" preselects level 2.
      int debuglevel_num = 5;
      int layerdebuglevel_num = 5;
      try{debuglevel_num = Integer.parseInt(debuglevel);} catch(NumberFormatException e){}
      try{layerdebuglevel_num = Integer.parseInt(layerdebuglevel);}catch(NumberFormatException e){}
      
      AVP[] add = 
      {  new AVP("command","mapserverdebuglogs"),
         new AVP("operation","start")
      };
      // This URL is later placed inside single quotes in an onclick script; the "' +
      // document.getElementById(...).value + '" pieces close that literal and splice in the levels
      // selected at click time, so no form submit is needed.
      String starturl = servreq.getRequestURI() + "?" + 
                        QueryStringEncoder.genQueryStringWithContext(servreq, add)+
                        "&" + "debuglevel" + "=' + document.getElementById('debuglevel').value + '" +
                        "&" + "layerdebuglevel" + "=' + document.getElementById('layerdebuglevel').value + '";
      
      add = new AVP[] {new AVP("command","mapserverdebuglogs"), new AVP("operation","stop")};
      String stopurl = servreq.getRequestURI() + "?" + QueryStringEncoder.genQueryStringWithContext(servreq, add);
      
      String startbutton = HtmlUtils.genButtonOnclick( "start",
                                                       "Start Debugging",
                                                       "href('" + starturl + "')"); 
                                             
      // Stop is a plain link whose URL has no level parameters, so the stop operation sends null
      // levels in its input row.
      String stopbutton = HtmlUtils.genButtonHref( "stop",
                                                   "Stop Debugging",
                                                   stopurl); 
      
      // Change reuses the start URL, so changing levels while logging is on sends another start
      // with the new levels.
      String changebutton = HtmlUtils.genButtonOnclick( "change",
                                                        "Change Debug Level",
                                                        "href('" + starturl + "')"); 
      String button1;
      String button2;
      
      // With logging on, the first row shows stop and the second change; with it off, only start
      // is shown and the second row's button cell stays empty.
      if(debugging)
      {
         button1 = stopbutton;
         button2 = changebutton;
      }
      else
      {
         button1 = startbutton;
         button2 = "";
      }
      
      // Generate page content
      sb.append("MapServer debug logging is <b>" + (debugging ? "ON" : "OFF") + "</b><br/>\n");
      sb.append("<table>\n");
      sb.append("   <tr><td>");
      sb.append(button1);
      sb.append("</td>\n<td>");
      // Preselects the parsed master level among the six values 0 to 5.
      HtmlUtils.genHtmlSelect(   sb,
                                 "debuglevel",
                                 debuglevel_num,
                                 debuglevels,
                                 debuglevelnames);
      sb.append("</td>\n<td>");
      sb.append("Master debug level");
      sb.append("</td>\n");

      sb.append("   <tr><td>");
      sb.append(button2);
      sb.append("</td>\n<td>");
      HtmlUtils.genHtmlSelect(   sb,
                                 "layerdebuglevel",
                                 layerdebuglevel_num,
                                 debuglevels,
                                 debuglevelnames);
      sb.append("</td>\n<td>");
      sb.append("Layer debug level");
      sb.append("</td>\n");
      
      sb.append("</table>\n");
      
      sb.append("<hr/>\n");
      
      // generate list of mapserver debug files
      RowListUtils.filterRowList(rl,servreq.getParameter("filter"));
      
      // Sorting follows filtering, and both run before the file names are turned into links, so
      // they work on plain names.
      RowListUtils.sortAndLinkRows(rl,servreq);
      
      // Each row's file name becomes a link that reopens this page with showfile set to the full
      // listed name, the same string the showfile check compares; only the basename is shown as
      // the link text.
      for(int i = 0; i < rl.size(); i++)
      {
         Row r = rl.row(i);
         String filename = r.column(FILENAMECOLUMN).toString(); 
         add = new AVP[] {new AVP("showfile",filename)};
         String url = servreq.getRequestURI()+ "?" +
                              QueryStringEncoder.genNewQueryString(servreq,add,"filter");
         r.column(FILENAMECOLUMN).set(HtmlUtils.makeLink(url,AdminServletUtils.basename(filename)));
      }
      
      // The refresh button's query string is built from the current command alone.
      String querystring = QueryStringEncoder.encode(new AVP("command",servreq.getParameter("command")));
      sb.append(HtmlUtils.genButtonCommand( "refresh",
                                             "Refresh Debug Log Listing",
                                             querystring)); 
      sb.append("<br/>\n");
      
      RowListUtils.createRawHtmlTable(sb,rl);
      sb.append("<br/>\n");
      // Delete sends operation=delete along with the command, so it goes through the privilege
      // check and redirect above.
      querystring = QueryStringEncoder.encode(new AVP("command",servreq.getParameter("command")),new AVP("operation","delete"));
      sb.append(HtmlUtils.genButtonCommand( "delete",
                                             "Delete MapServer Debug Logs",
                                             querystring)); 
      
      return sb.toString();
   }
}
