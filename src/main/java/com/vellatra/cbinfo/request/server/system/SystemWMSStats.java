/*
 * Reports per-layer WMS timing statistics as a single table wrapped in a SystemJDAFResult. The
 * request's operation name chooses the tiled, non-tiled or combined statistics set. Each name in
 * the chosen set becomes one row with total, count, average, minimum and maximum seconds.
 */
package com.vellatra.cbinfo.request.server.system;

import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.servlet.adminservlet.RowListUtils;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vellatra.jdaf.request.pub.SimpleRequest;

public class SystemWMSStats extends SystemRequest
{

  public PCollection execute(SimpleRequest req)  throws Exception
  {
    GlobalRessources.Stats stats=null;
    
    // Any operation name other than the two tiled variants, including an unknown one, falls
    // through to the combined layer statistics.
    if  (req.getOperationName().equals("wmsstatstiled")) {
      stats = GlobalRessources.getInstance().getWmsLayerTiledStat();
    } else if (req.getOperationName().equals("wmsstatsnontiled")) {
      stats = GlobalRessources.getInstance().getWmsLayerNonTiledStat();
    } else {
      stats = GlobalRessources.getInstance().getWmsLayersStat();
    }

    ColumnMetadata[] cm = {new ColumnMetadata("Service name and layer",5),new ColumnMetadata("Total elapsed (secs.)", 2),new ColumnMetadata("Count", 4),new ColumnMetadata("Avg. (secs.)", 2),new ColumnMetadata("Min. (secs.)", 2),new ColumnMetadata("Max. (secs.)", 2)};
    RowMetadata rm=new RowMetadata("WMS Statistics",cm);

    RowList rl=rm.createRowList();

    // Rows follow the order in which getNames returns them; no sorting is applied here.
    for (String n: stats.getNames())
    {
      RowListUtils.addRow(rl, n,stats.getTotal(n),stats.getCount(n),stats.getAvg(n),stats.getMin(n),stats.getMax(n));
    }    

    return new SystemJDAFResult(rl);
  }

}
