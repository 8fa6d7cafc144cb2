/*
 * Builds the admin status page as a composite of two row lists. The first is a health table
 * converted from SystemSystemHealth's result, with booleans shown as "Ok" or "WARNING". The second
 * is a long two-column "Site" list: start and reload times, servlet hit statistics, session
 * counts, a performance breakdown as percentages of total servlet time, processing and datasource
 * statistics, and finally per-exception statistics. All figures come from the GlobalRessources
 * singleton and the session manager, and are formatted into strings by the static helpers.
 */
package com.vellatra.cbinfo.request.server.system;

import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.servlet.adminservlet.RowListUtils;
import com.vellatra.cbinfo.session.server.CBInfoSessionManager;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.PComposite;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vellatra.jdaf.request.pub.SimpleRequest;

public class SystemStatus extends SystemRequest 
{

   @Override
   public PCollection execute(SimpleRequest req) throws Exception
   {
      // Session attributes 
      CBInfoSessionManager sesMan = CBInfoSessionManager.getInstance();
      // The limit is shown as the raw configured string, without parsing.
      String maxSession = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.ses.maxsession");
      
      // Gather statistics 
      GlobalRessources gr = GlobalRessources.getInstance();
      // The total is the sum of the four servlet timers. It is the denominator for every
      // percentage in the Performance Summary.
      double totalTime = gr.getStatTotal("stat.wms.servlet");
      totalTime += gr.getStatTotal("stat.cbmap.servlet");
      totalTime += gr.getStatTotal("stat.admin.servlet");
      totalTime += gr.getStatTotal("stat.admin.servlet2");
      
      PComposite pc = new PComposite();
      
      // System health 
      RowList systemhealth = (RowList)new SystemSystemHealth().execute(new SimpleRequest(null, null));
      ColumnMetadata[] healthcm = {new ColumnMetadata("Category", 5),
                                   new ColumnMetadata("Status", 5),
                                   new ColumnMetadata("Explanation", 5)};
      RowMetadata healthrm = new RowMetadata("System Health", healthcm);                
      RowList rl = healthrm.createRowList();
      for (int i=0; i < systemhealth.size(); i++)
      {
         Row r = systemhealth.row(i);
         // Column 1 of each health row is read as a boolean and shown as text.
         String ok = (r.column(1).toBoolean() ? "Ok" : "WARNING");
         RowListUtils.addRow(rl, new String[] {r.column(0).toString(), 
                                               ok,
                                               r.column(2).toString()});
      }
      pc.add(rl);
      
      // Assemble status information 
      ColumnMetadata[] sitecm = {new ColumnMetadata("Category", 5),
                                 new ColumnMetadata("Value", 5)};
      RowMetadata siterm = new RowMetadata("System Health", sitecm);                
      // Rows with an empty value and a bold category act as section headers, and rows of two empty
      // strings act as spacers.
      rl = siterm.createRowList("Site");
      RowListUtils.addRow(rl, new String[] {"<b>Site</b>", ""});
      RowListUtils.addRow(rl, new String[] {"Initialised", SystemUtils.iso8601(GlobalRessources.getInstance().getCreateTimeInMillis())});
      RowListUtils.addRow(rl, new String[] {"Last reload", SystemUtils.iso8601(GlobalRessources.getInstance().getLastModifiedTimeInMillis())});  
      RowListUtils.addRow(rl, new String[] {"", ""});
      RowListUtils.addRow(rl, new String[] {"<b>Servlet Hits</b>", ""});
      RowListUtils.addRow(rl, new String[] {"CBinfo", formatStatTime("stat.cbmap.servlet")});
      RowListUtils.addRow(rl, new String[] {"WMS", formatStatTime("stat.wms.servlet")});
      RowListUtils.addRow(rl, new String[] {"Admin", formatStatTime("stat.admin.servlet")});
      RowListUtils.addRow(rl, new String[] {"Admin2", formatStatTime("stat.admin.servlet2")});      
      RowListUtils.addRow(rl, new String[] {"", ""});
      RowListUtils.addRow(rl, new String[] {"<b>Sessions (CBInfo)</b>", ""});
      // The peak and the limit appear next to the current count for comparison.
      RowListUtils.addRow(rl, new String[] {"Active", "count = " + sesMan.getSessionCount() + "; peak = " + sesMan.getMaxActiveCount() + "; limit = " + maxSession});  
      // The average is process time divided by create count, rounded by format to four decimals.
      // The same pattern is used for removals on the next line.
      RowListUtils.addRow(rl, new String[] {"Created", "count = " + sesMan.getCreateCount() + "; elapsed = " + sesMan.getCreateProcessTime() + " secs.; avg = " + format(sesMan.getCreateProcessTime()/sesMan.getCreateCount()) + " secs."});  
      RowListUtils.addRow(rl, new String[] {"Removed", "count = " + sesMan.getRemoveCount()+ "; elapsed = " + sesMan.getRemoveProcessTime() + " secs.; avg = " + format(sesMan.getRemoveProcessTime()/sesMan.getRemoveCount()) + " secs."});    
      RowListUtils.addRow(rl, new String[] {"", ""});
      RowListUtils.addRow(rl, new String[] {"<b>Performance Summary</b>", ""});
      // The total is rounded to whole seconds for display only; the unrounded value is still used
      // for the percentages.
      RowListUtils.addRow(rl, new String[] {"Total time elapsed", (int)Math.round(totalTime) + " secs."});
      // Configuration loading uses the document cache's own processing time instead of a named
      // statistic.
      RowListUtils.addRow(rl, new String[] {"Loading configuration", formatTimeInPct(totalTime, gr.getDocumentCache().getProcessingTimeInSec())});
      RowListUtils.addRow(rl, new String[] {"Map", ""});
      RowListUtils.addRow(rl, new String[] {" - MapServer", formatTimeInPct(totalTime, new String[] {"stat.rendering"})});
      RowListUtils.addRow(rl, new String[] {" - WMS cache", formatTimeInPct(totalTime, new String[] {"stat.wms.cache"})});
      RowListUtils.addRow(rl, new String[] {"Query and update", ""});
      // Several statistic names are summed into one percentage, here database plus ArcSDE execute
      // and row-read time.
      RowListUtils.addRow(rl, new String[] {" - Database/ArcSDE", formatTimeInPct(totalTime, new String[] {"stat.db.execute", "stat.db.readrow", "stat.arcsde.execute", "stat.arcsde.readrow"})});
      RowListUtils.addRow(rl, new String[] {" - HTTP (ws/wfs)", formatTimeInPct(totalTime, new String[] {"stat.http.execute"})});
      RowListUtils.addRow(rl, new String[] {" - Shapefiles", formatTimeInPct(totalTime, new String[] {"stat.shape.execute", "stat.shape.readrow"})});
      RowListUtils.addRow(rl, new String[] {"", ""});
      RowListUtils.addRow(rl, new String[] {"<b>Processing</b>", ""});
      RowListUtils.addRow(rl, new String[] {"Site load/reloads", formatStatTime("stat.reload")});
      RowListUtils.addRow(rl, new String[] {"Renderings", formatStatTime("stat.rendering")});
      RowListUtils.addRow(rl, new String[] {"Page XSL transformations", formatStatTime("stat.xslt.page")});
      RowListUtils.addRow(rl, new String[] {"Spatial queries", formatStatTime("stat.spatialquery")});
      RowListUtils.addRow(rl, new String[] {"Coordinate transformations", formatStatTime("stat.coordinate.transformation")});
      RowListUtils.addRow(rl, new String[] {"PDF creations", formatStatTime("stat.pdf")});
      RowListUtils.addRow(rl, new String[] {"PDF creations (size)", formatStatTime("stat.pdf.size")});
      RowListUtils.addRow(rl, new String[] {"Downloads - zip files", formatStatTime("stat.download")});
      RowListUtils.addRow(rl, new String[] {"Downloads - zip files (size)", formatStatTime("stat.download.size")});
      RowListUtils.addRow(rl, new String[] {"Downloads - datasources", formatStatTime("stat.extract")});      
      RowListUtils.addRow(rl, new String[] {"", ""});
      RowListUtils.addRow(rl, new String[] {"<b>Datasources</b>", ""});
      RowListUtils.addRow(rl, new String[] {"Database   queries/updates", formatStatTime("stat.db.execute")});
      RowListUtils.addRow(rl, new String[] {"Database   row reads", formatStatTime("stat.db.readrow")});
      RowListUtils.addRow(rl, new String[] {"ArcSDE     queries/updates", formatStatTime("stat.arcsde.execute")});   
      RowListUtils.addRow(rl, new String[] {"ArcSDE     row reads", formatStatTime("stat.arcsde.readrow")}); 
      RowListUtils.addRow(rl, new String[] {"Shapefile  queries/updates", formatStatTime("stat.shape.execute")}); 
      RowListUtils.addRow(rl, new String[] {"Shapefile  row reads", formatStatTime("stat.shape.readrow")}); 
      RowListUtils.addRow(rl, new String[] {"WFS        queries", formatStatTime("stat.wfs.execute")});  
      RowListUtils.addRow(rl, new String[] {"WS         queries", formatStatTime("stat.ws.execute")});   
      RowListUtils.addRow(rl, new String[] {"KMS GeoKey queries", formatStatTime("stat.kmsgeokey.execute")});  
      // The exception sections are added last, after the datasource rows.
      addExceptions(rl);
      
      pc.add(rl);      
      
      return pc;
   }

   /**
    * Adds one section for CBInfo exceptions and one for WMS exceptions. A section, with its spacer
    * and header, is added only when its sorted name list is not null.
    */
   private static void addExceptions(RowList rl) throws Exception
   {
      GlobalRessources.Stats cbinfoStats = GlobalRessources.getInstance().getCBInfoExceptionStat();
      GlobalRessources.Stats wmsStats = GlobalRessources.getInstance().getWmsExceptionStat();      
      // CBInfo exceptions
      String[] exceptions = cbinfoStats.getNamesSorted();
      if (exceptions != null)
      {
         RowListUtils.addRow(rl, new String[] {"", ""});
         RowListUtils.addRow(rl, new String[] {"<b>CBInfo Exceptions</b>", ""});
         for (String n : exceptions)
            RowListUtils.addRow(rl, new String[] {getExceptionStatString(cbinfoStats,n), ""});
      }
      // WMS exceptions
      exceptions = wmsStats.getNamesSorted();
      if (exceptions != null)
      {
         RowListUtils.addRow(rl, new String[] {"", ""});
         RowListUtils.addRow(rl, new String[] {"<b>WMS Exceptions</b>", ""});
         for (String n : exceptions)
           RowListUtils.addRow(rl, new String[] {getExceptionStatString(wmsStats,n), ""});
      }
   }
   
   private static String getExceptionStatString(GlobalRessources.Stats stats, String exceptionName)
   {
      // The name is padded with spaces to at least 55 characters so the statistics line up across
      // rows. Longer names are kept whole.
      String n = exceptionName;
      while (n.length() < 55) n += ' ';
      String s = n + " count=" + stats.getCount(exceptionName) + 
                     ", elapsed=" + stats.getTotal(exceptionName) + " secs." + 
                     ", avg=" + stats.getAvg(exceptionName) + " secs." +
                     ", min=" + stats.getMin(exceptionName) + " secs." +
                     ", max=" + stats.getMax(exceptionName) + " secs.";
      return s;      
   }
   
   private static double format(double d)
   {
      // Rounds to four decimals: 1.234567 becomes round(12345.67) / 10000 = 1.2346.
      return Math.round(d * 10000) / 10000d;
   }
   
   private static String formatStatTime(String name) throws Exception
   {
      GlobalRessources gr = GlobalRessources.getInstance();
      // Elapsed and avg are rounded through format; min and max are shown as returned.
      return  "count = " + gr.getStatCount(name) +
              "; elapsed = " + format(gr.getStatTotal(name)) + " secs." +
              "; avg = " + format(gr.getStatAvg(name)) + " secs." +
              "; min = " + gr.getStatMin(name) + " sec" +
              "; max = " + gr.getStatMax(name) + " secs.";
   }

   /**
    * Sums the totals of the named statistics, skipping null names, and formats the sum against
    * totalTime.
    */
   private static String formatTimeInPct(double totalTime, String[] t) throws Exception
   {
      GlobalRessources gr = GlobalRessources.getInstance();
      double time = 0;
      for (String s : t)
         if (s != null)
           time += gr.getStatTotal(s);      
      return formatTimeInPct(totalTime, time);
   }

   private static String formatTimeInPct(double totalTime, double time) 
   {
      // A zero or negative total gives an empty string, so the division below never runs with a
      // zero denominator.
      if (totalTime <= 0) 
        return "";
      // Example: time 12.6 and total 200 give pct = round(1260 / 200) = 6 and timeRounded = 13.
      int pct =(int)Math.round((time * 100)/totalTime);
      int timeRounded = (int) Math.round(time);
      String s = ((Integer)pct).toString();
      s += " %";
      int pad = 8;
      // The padding shrinks by one for each extra digit in the seconds, so the seconds line up.
      // For 13 seconds, (int) log10(13) is 1, giving 7 pads; for 0 seconds the default 8 is kept.
      if (timeRounded > 0)
         pad = 8-(int)Math.log10(timeRounded);
      // A one-digit percentage gets one extra pad to match two-digit ones. In the example above,
      // "6 %" is followed by 8 pads and then "13 secs.".
      if (pct<10)
         s += "&nbsp";
      for (int i=0; i < pad; i++)
         s += "&nbsp";
      s += ((Integer)timeRounded).toString() + " secs.";
      return s;      
   }   

}
