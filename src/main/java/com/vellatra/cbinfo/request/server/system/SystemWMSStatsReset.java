/*
 * Empties all three WMS layer statistic sets read by SystemWMSStats (combined, tiled and
 * non-tiled) and returns a confirmation wrapped in a SystemJDAFResult.
 */
package com.vellatra.cbinfo.request.server.system;

import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.jdaf.pcollection.Column;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.request.pub.SimpleRequest;

public class SystemWMSStatsReset extends SystemRequest
{

  public PCollection execute(SimpleRequest req)  throws Exception
  {
    GlobalRessources.getInstance().getWmsLayersStat().clear();        
    GlobalRessources.getInstance().getWmsLayerTiledStat().clear();
    GlobalRessources.getInstance().getWmsLayerNonTiledStat().clear();
    return new SystemJDAFResult(new Column("WMS stats reset"));
  }

}
