/*
 * Builds a status report for an admin page as a composite of two row lists: a health table and one
 * long two-column table of labelled values. The health table is built from the rows of
 * SystemSystemHealth, with each boolean status shown as OK or WARNING. The second table holds
 * reload and start times, servlet hits, session counts, time shares, processing, datasource and
 * SMQL statistics, and then exception statistics. Its values come from named statistics in the
 * GlobalRessources singleton and from CBInfoSessionManager. Bold HTML labels and &nbsp padding
 * mean the text is meant to be shown as HTML.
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
import com.vellatra.jdaf.rowstorage.server.PConnection;
import com.tormeria.lib.util.TimeInterval;

public class SystemStatus extends SystemRequest
{
  @Override
  public PCollection execute(SimpleRequest req) throws Exception
  {
	// Read once so that both "ago" intervals below are measured from the same moment.
	long now = System.currentTimeMillis();
	CBInfoSessionManager sesMan = CBInfoSessionManager.getInstance();

	// Shown unparsed in the "Active" row as the session limit.
	String maxSession = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.ses.maxsession");
	GlobalRessources gr = GlobalRessources.getInstance();
	// Sums the elapsed totals of four servlet statistics; this sum is the denominator of every
	// percentage in the Performance Summary. "stat.admin.servlet" counts toward it but has no row
	// under Servlet Hits.
	double totalTime = gr.getStatTotal("stat.wms.servlet");
	totalTime += gr.getStatTotal("stat.cbmap.servlet");
	totalTime += gr.getStatTotal("stat.admin.servlet");
	totalTime += gr.getStatTotal("stat.admin.servlet2");

	PComposite pc = new PComposite();

	// Runs the health check with an empty request and expects a RowList of rows shaped as
	// category, boolean status, explanation.
	RowList systemhealth = (RowList) new SystemSystemHealth().execute(new SimpleRequest(null, null));
	ColumnMetadata[] healthColumns = { new ColumnMetadata("Category", 5),
		new ColumnMetadata("Status", 5),
		new ColumnMetadata("Explanation", 5) };
	RowMetadata healthMetadata = new RowMetadata("System Health", healthColumns);
	RowList rl = healthMetadata.createRowList();
	for (int i = 0; i < systemhealth.size(); i++)
	{

	  Row r = systemhealth.row(i);
	  // Column 1 must convert to a boolean; false becomes "WARNING".
	  String ok = r.column(1).toBoolean() ? "OK" : "WARNING";
	  RowListUtils.addRow(rl, new String[] { r.column(0).toString(), ok, r.column(2).toString() });
	}
	pc.add(rl);

	ColumnMetadata[] siteColumns = { new ColumnMetadata("Category", 5),
		new ColumnMetadata("Value", 5) };
	RowMetadata siteMetadata = new RowMetadata("System Health", siteColumns);
	// All sections from here to the exception rows are appended to this one list, which is added
	// to the composite only at the end.
	rl = siteMetadata.createRowList("Site");
	// A section starts with a bold label and an empty value, and sections are separated by a row
	// of two empty strings.
	RowListUtils.addRow(rl, new String[] { "<b>Site</b>", "" });
	// The time of the last reload is taken from GlobalRessources' last-modified time and shown as
	// ISO 8601, followed by how long ago that was.
	RowListUtils.addRow(rl,
		new String[] { "Last reload", SystemUtils.iso8601(GlobalRessources.getInstance().getLastModifiedTimeInMillis())
			+ " (" + TimeInterval.timeIntervalStringSeconds(
				now - GlobalRessources.getInstance().getLastModifiedTimeInMillis()) + " ago)" });
	RowListUtils.addRow(rl, new String[] { "Started", SystemUtils.iso8601(GlobalRessources.getInstance().getCreateTimeInMillis()) + " (" 
		+ TimeInterval.timeIntervalStringSeconds(now - GlobalRessources.getInstance().getCreateTimeInMillis()) + " ago)" });
	RowListUtils.addRow(rl, new String[] { "", "" });
	RowListUtils.addRow(rl, new String[] { "<b>Servlet Hits</b>", "" });
	RowListUtils.addRow(rl, new String[] { "CBinfo", formatStatTime("stat.cbmap.servlet") });
	RowListUtils.addRow(rl, new String[] { "WMS", formatStatTime("stat.wms.servlet") });
	RowListUtils.addRow(rl, new String[] { "Admin Console", formatStatTime("stat.admin.servlet2") });
	RowListUtils.addRow(rl, new String[] { "", "" });
	RowListUtils.addRow(rl, new String[] { "<b>Sessions (CBInfo)</b>", "" });
	RowListUtils.addRow(rl,
		new String[] { "Active", "count = " + sesMan.getSessionCount() + "; peak = " + sesMan.getMaxActiveCount() + "; limit = " + maxSession });
	// The average is the total process time divided by the create count, rounded to four decimals
	// by format.
	RowListUtils.addRow(rl, new String[] { "Created", "count = " + sesMan.getCreateCount() + "; elapsed = "
		+ sesMan.getCreateProcessTime() + " secs.; avg = " + format(sesMan.getCreateProcessTime() / sesMan.getCreateCount()) + " secs." });
	RowListUtils.addRow(rl, new String[] { "Removed", "count = " + sesMan.getRemoveCount() + "; elapsed = "
		+ sesMan.getRemoveProcessTime() + " secs.; avg = " + format(sesMan.getRemoveProcessTime() / sesMan.getRemoveCount()) + " secs." });

	RowListUtils.addRow(rl, new String[] { "", "" });
	RowListUtils.addRow(rl, new String[] { "<b>Performance Summary</b>", "" });
	// Rounded to whole seconds only for display; the unrounded sum is still used for the
	// percentages.
	RowListUtils.addRow(rl, new String[] { "Total time elapsed", (int) Math.round(totalTime) + " secs." });
	// Uses the overload that takes a time directly, because this value comes from the document
	// cache and not from a named statistic.
	RowListUtils.addRow(rl,
		new String[] { "Loading configuration", formatTimeInPct(totalTime, gr.getDocumentCache().getProcessingTimeInSec()) });
	RowListUtils.addRow(rl, new String[] { "Map", "" });
	RowListUtils.addRow(rl, new String[] { " - MapServer", formatTimeInPct(totalTime, new String[] { "stat.rendering" }) });
	RowListUtils.addRow(rl, new String[] { " - WMS cache", formatTimeInPct(totalTime, new String[] { "stat.wms.cache" }) });
	RowListUtils.addRow(rl, new String[] { "Query and update", "" });
	// The five statistics are summed before the share is worked out, so this row shows one
	// percentage for database and ArcSDE together.
	RowListUtils.addRow(rl, new String[] { " - Database/ArcSDE",
		formatTimeInPct(totalTime,
			new String[] { "stat.db.execute", "stat.db.readrow", "stat.arcsde.connect", "stat.arcsde.execute", "stat.arcsde.readrow" })

	});
	RowListUtils.addRow(rl, new String[] { " - HTTP (ws/wfs)", formatTimeInPct(totalTime, new String[] { "stat.http.execute" }) });
	RowListUtils.addRow(rl, new String[] { " - Shapefiles", formatTimeInPct(totalTime, new String[] { "stat.shape.execute", "stat.shape.readrow" }) });

	RowListUtils.addRow(rl, new String[] { "", "" });
	RowListUtils.addRow(rl, new String[] { "<b>Processing</b>", "" });
	RowListUtils.addRow(rl, new String[] { "Site load/reloads", formatStatTime("stat.reload") });
	RowListUtils.addRow(rl, new String[] { "Renderings", formatStatTime("stat.rendering") });
	RowListUtils.addRow(rl, new String[] { "Page XSL transformations", formatStatTime("stat.xslt.page") });
	RowListUtils.addRow(rl, new String[] { "Spatial queries", formatStatTime("stat.spatialquery") });
	RowListUtils.addRow(rl, new String[] { "Coordinate transformations", formatStatTime("stat.coordinate.transformation") });
	RowListUtils.addRow(rl, new String[] { "Coordinate transformation cache hits", formatStatTime("stat.coordinate.transformation.cachehits") });
	RowListUtils.addRow(rl, new String[] { "PDF creations", formatStatTime("stat.pdf") });
	RowListUtils.addRow(rl, new String[] { "PDF creations (size)", formatStatTime("stat.pdf.size") });
	RowListUtils.addRow(rl, new String[] { "Downloads  - zip files", formatStatTime("stat.download") });
	RowListUtils.addRow(rl, new String[] { "Downloads  - zip files (size)", formatStatTime("stat.download.size") });
	RowListUtils.addRow(rl, new String[] { "Downloads  - datasources", formatStatTime("stat.extract") });
	RowListUtils.addRow(rl, new String[] { "Userdata   - reload catalog", formatStatTime("stat.userdata.reloadcatalog") });
	RowListUtils.addRow(rl, new String[] { "Userdata   - rebuild user datasources", formatStatTime("stat.userdata.reloaduserdatasources") });
	RowListUtils.addRow(rl, new String[] { "Userdata   - delete expired temp datasources", formatStatTime("stat.userdata.deletetempdatasource") });
	RowListUtils.addRow(rl, new String[] { "Userthemes - reload user catalog", formatStatTime("stat.userthemes.reloadusercatalog") });
	RowListUtils.addRow(rl, new String[] { "Userthemes - reload public catalog", formatStatTime("stat.userthemes.reloadpubliccatalog") });
	RowListUtils.addRow(rl, new String[] { "Userthemes - rebuild user profiles", formatStatTime("stat.userthemes.rebuilduserprofile") });


	RowListUtils.addRow(rl, new String[] { "", "" });
	RowListUtils.addRow(rl, new String[] { "<b>Datasources</b>", "" });
	// Uses the addRow overload that takes the label and value directly instead of a String array.
	RowListUtils.addRow(rl, "Database    - open connections", PConnection.getOpenConnectionCount());
	RowListUtils.addRow(rl, new String[] { "Database    - connections", formatStatTime("stat.db.connection") });
	RowListUtils.addRow(rl, new String[] { "Database    - queries/updates", formatStatTime("stat.db.execute") });
	RowListUtils.addRow(rl, new String[] { "Database    - row reads", formatStatTime("stat.db.readrow") });
	RowListUtils.addRow(rl, new String[] { "ArcSDE      - connections", formatStatTime("stat.arcsde.connect") });
	RowListUtils.addRow(rl, new String[] { "ArcSDE      - queries/updates", formatStatTime("stat.arcsde.execute") });
	RowListUtils.addRow(rl, new String[] { "ArcSDE      - row reads", formatStatTime("stat.arcsde.readrow") });
	RowListUtils.addRow(rl, new String[] { "Shapefile   - queries/updates", formatStatTime("stat.shape.execute") });
	RowListUtils.addRow(rl, new String[] { "Shapefile   - row reads", formatStatTime("stat.shape.readrow") });
	RowListUtils.addRow(rl, new String[] { "GeoJSON     - queries", formatStatTime("stat.geojson.execute") });
	RowListUtils.addRow(rl, new String[] { "ArcGIS Rest - queries", formatStatTime("stat.arcgistest.execute") });
	RowListUtils.addRow(rl, new String[] { "WFS         - queries", formatStatTime("stat.wfs.execute") });
	RowListUtils.addRow(rl, new String[] { "WS          - queries", formatStatTime("stat.ws.execute") });
	RowListUtils.addRow(rl, new String[] { "KMS GeoKey  - queries", formatStatTime("stat.kmsgeokey.execute") });


	RowListUtils.addRow(rl, new String[] { "", "" });
	RowListUtils.addRow(rl, new String[] { "<b>SMQL expressions</b>", "" });
	RowListUtils.addRow(rl, new String[] { "SMQL parse expression", formatStatTime("stat.smql.parse") });
	RowListUtils.addRow(rl, new String[] { "SMQL has-next operation", formatStatTime("stat.smql.hasnext") });
	RowListUtils.addRow(rl, new String[] { "SMQL next operation (row read)", formatStatTime("stat.smql.next") });
	RowListUtils.addRow(rl, new String[] { "SMQL reset operation", formatStatTime("stat.smql.reset") });


	// Exception sections are appended last, after the SMQL section.
	addExceptions(rl);

	pc.add(rl);
	return pc;
  }

  /**
   * Adds a section for each of the two exception statistics. A section is added only when
   * getNamesSorted returns non-null, so an empty array still adds the header with no entries. Each
   * entry is one label cell with an empty value cell, in the order Stats returns the names.
   */
  private static void addExceptions(RowList rl) throws Exception
  {
	GlobalRessources.Stats cbinfoStats = GlobalRessources.getInstance().getCBInfoExceptionStat();
	GlobalRessources.Stats wmsStats = GlobalRessources.getInstance().getWmsExceptionStat();
	String[] exceptions = cbinfoStats.getNamesSorted();
	if (exceptions != null)
	{
	  RowListUtils.addRow(rl, new String[] { "", "" });
	  RowListUtils.addRow(rl, new String[] { "<b>CBInfo Exceptions</b>", "" });
	  for (String n : exceptions)
	  {
		RowListUtils.addRow(rl, new String[] { getExceptionStatString(cbinfoStats, n), "" });

	  }
	}
	exceptions = wmsStats.getNamesSorted();
	if (exceptions != null)
	{
	  RowListUtils.addRow(rl, new String[] { "", "" });
	  RowListUtils.addRow(rl, new String[] { "<b>WMS Exceptions</b>", "" });
	  for (String n : exceptions)
	  {
		RowListUtils.addRow(rl, new String[] { getExceptionStatString(wmsStats, n), "" });

	  }
	}

  }

/**
 * Pads the name with spaces up to 55 characters; longer names are left as they are. For example, a
 * 19-character name gets 36 spaces, so the count text starts at column 56.
 */
private static String getExceptionStatString(GlobalRessources.Stats stats, String exceptionName)
  {
	// Pad the name to a fixed width so the statistics line up
	String n = exceptionName;
	while (n.length() < 55)
	  n += ' ';
	String s = n + " count=" + stats.getCount(exceptionName) +
		", elapsed=" + stats.getTotal(exceptionName) + " secs." +
		", avg=" + stats.getAvg(exceptionName) + " secs." +
		", min=" + stats.getMin(exceptionName) + " secs." +
		", max=" + stats.getMax(exceptionName) + " secs.";

	return s;
  }


  /**
   * Rounds to four decimal places: 1.234567 × 10000 = 12345.67, which rounds to 12346 and gives
   * 1.2346.
   */
  private static double format(double d)
  {
	return Math.round(d * 10000d) / 10000d;
  }

  /**
   * Elapsed and average are rounded by format; min and max are printed as the statistic returns
   * them.
   */
  private static String formatStatTime(String name) throws Exception
  {
	GlobalRessources gr = GlobalRessources.getInstance();
	return "count = " + gr.getStatCount(name) + "; elapsed = " + format(gr.getStatTotal(name)) + " secs.; avg = " + format(gr.getStatAvg(name))
		+ " secs.; min = " + gr.getStatMin(name) + " sec; max = " + gr.getStatMax(name) + " secs.";
  }

  /**
   * Adds up the totals of the named statistics, skipping null names, then formats that sum as a
   * share of totalTime.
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
	// With no servlet time recorded, the cell is left empty, and there is no division by zero.
	if (totalTime <= 0)
	  return "";
	// Example: time 30 and totalTime 120 give 30 × 100 / 120 = 25.
	int pct = (int) Math.round(time * 100d / totalTime);
	int timeRounded = (int) Math.round(time);
	String s = "" + pct;
	s += " %";
	// Fewer padding spaces for larger numbers so the seconds column lines up
	int pad = 8;
	// Fewer spaces for larger whole-second values keep the seconds column lined up. For example,
	// 1234 gives log10 ≈ 3.09, cast to 3, so pad is 5, and 0 keeps a pad of 8. A percentage under
	// 10 gets one more &nbsp, so 5 seconds out of 100 gives "5 %", then 9 &nbsp, then "5 secs.".
	if (timeRounded > 0)
	  pad = 8 - (int) Math.log10(timeRounded);
	if (pct < 10)
	  s += "&nbsp";
	for (int i = 0; i < pad; i++)
	  s += "&nbsp";
	s += timeRounded + " secs.";
	return s;
  }


}
