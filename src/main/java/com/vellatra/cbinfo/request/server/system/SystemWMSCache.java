/*
 * Builds the WMS cache admin page as a PComposite of row lists. When the cache is enabled, it
 * starts with a table of runtime counters from the shared BinaryCache. A settings table is always
 * added, so configuration stays visible while caching is off. When enabled, two content lists from
 * the cache follow, one ordered by recency and one by hit count. All settings are read afresh from
 * the CBInfo parameters on every call.
 */
package com.vellatra.cbinfo.request.server.system;

import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.servlet.adminservlet.AdminServletUtils;
import com.vellatra.cbinfo.servlet.adminservlet.HtmlUtils;
import com.vellatra.cbinfo.servlet.adminservlet.RowListUtils;
import com.vellatra.cbinfo.util.BinaryCache;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.PComposite;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vellatra.jdaf.pcollection.action.Sort;
import com.vellatra.jdaf.request.pub.SimpleRequest;

public class SystemWMSCache extends SystemRequest
{

  public PCollection execute(SimpleRequest req)  throws Exception
  {
    PComposite pc=new PComposite();
    
    int maxRow=100;    
    
    BinaryCache binCache=GlobalRessources.getInstance().getWmsCache();
    
    // Each setting string is later trimmed and HTML-escaped before display, because the label
    // column of these tables carries HTML markup.
    boolean cacheEnabled=GlobalRessources.getInstance().getCBInfoParam().getLocalBooleanValue("cbinfo.wms.cache.enable");
    String requestFilter=GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.wms.cache.requestfilter");
    String persistentFilter=GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.wms.cache.persistent.filter");
    String acceptLayers=GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.wms.cache.acceptlayers");
    String rejectLayers=GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.wms.cache.rejectlayers");
    String acceptContentTypes=GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.wms.cache.acceptcontenttypes");
    String rejectContentTypes=GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.wms.cache.rejectcontenttypes");                     
    long maxSize=GlobalRessources.getInstance().getCBInfoParam().getLocalLongValue("cbinfo.wms.cache.size");            
    String keyExpression=GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.wms.cache.keyexpression");
    String persistentKeyExpression=GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.wms.cache.persistent.keyexpression");
    String transientDir=GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.wms.cache.transient.dir");
    String persistentDir=GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.wms.cache.persistent.dir");
    
    // Counters and the derived performance figure only make sense with a live cache, so this table
    // is skipped when caching is disabled.
    if (cacheEnabled) {
      ColumnMetadata[] cm = {new ColumnMetadata("Cache State",5),new ColumnMetadata("", 5)};
      RowMetadata rm=new RowMetadata(null,cm);
      RowList rl=rm.createRowList();
      
      // The counter is prefixed with "" to turn it into a String for the String[] row.
      RowListUtils.addRow(rl, new String[] {"<b>Cache index entries</b><br/><i>The current number of transient and used persistent cache entries.</i>","" + binCache.getCacheCount()});
      RowListUtils.addRow(rl, new String[] {"<b>Cache hits</b>","" + binCache.getCacheHits()});
      RowListUtils.addRow(rl, new String[] {"<b>Cache miss</b>","" + binCache.getCacheMiss()});
      RowListUtils.addRow(rl, new String[] {"<b>Cache inserts</b>","" + binCache.getCacheInserts()});
      RowListUtils.addRow(rl, new String[] {"<b>Cache deletes</b>","" + binCache.getCacheDeletes()});
      RowListUtils.addRow(rl, new String[] {"<b>Cache overhead</b>",binCache.getCacheOverheadInSec() + " secs."});
      
      String overhead="N/A";
      // Dividing the overhead by the hit count only when there are hits avoids a division by zero;
      // with no hits the row shows "N/A".
      if (binCache.getCacheHits()>0) {
        double ratio=binCache.getCacheOverheadInSec()/binCache.getCacheHits(); 
        overhead = AdminServletUtils.formatDouble(ratio);
      }
      RowListUtils.addRow(rl, new String[] {"<b>Avg. overhead per cache hit</b>",overhead});
      // The percentage comes from cachePerformanceGainInPct, which reads the same hit and overhead
      // counters together with the rendering statistics.
      RowListUtils.addRow(rl, new String[] {"<b>Cache performance improvement</b><br/><i>Rendering performance improvements by using the cache.",cachePerformanceGainInPct() + " %"});
      
      pc.add(rl);
    }
    
    ColumnMetadata[] cm = {new ColumnMetadata("Cache Settings",5),new ColumnMetadata("", 5)};
    RowMetadata rm=new RowMetadata(null,cm);
    RowList rl=rm.createRowList();
    
    RowListUtils.addRow(rl, new String[] {"<b>Cache enabled</b>","" + cacheEnabled});
    RowListUtils.addRow(rl, new String[] {"<b>Maximum number of entries in the cache</b>","" + maxSize});
    // Values are trimmed before escaping, so surrounding whitespace from the configuration does
    // not show on the page.
    RowListUtils.addRow(rl, new String[] {"<b>Request filter</b><br/><i>The requests which match the filter will be cached if the layers also match the accept-layers list and do not match the reject-layers list.</i>", HtmlUtils.htmlescape(requestFilter.trim())});
    
    RowListUtils.addRow(rl, new String[] {"<b>Accept layers</b>", HtmlUtils.htmlescape(acceptLayers.trim())});
    RowListUtils.addRow(rl, new String[] {"<b>Reject layers</b>", HtmlUtils.htmlescape(rejectLayers.trim())});
    RowListUtils.addRow(rl, new String[] {"<b>Accept content types</b>", HtmlUtils.htmlescape(acceptContentTypes.trim())});
    RowListUtils.addRow(rl, new String[] {"<b>Reject content types</b>", HtmlUtils.htmlescape(rejectContentTypes.trim())});
    RowListUtils.addRow(rl, new String[] {"<b>Transient directory</b>", HtmlUtils.htmlescape(transientDir.trim())});
    // The (long) cast drops any fractional seconds from the time-to-live before it is shown.
    RowListUtils.addRow(rl, new String[] {"<b>Maximum time-to-live for transient entries</b>", (long) binCache.getTransientTimeToLiveInSec() + " secs."});     
    RowListUtils.addRow(rl, new String[] {"<b>Transient cache key expression</b>", HtmlUtils.htmlescape(keyExpression.trim())});
    RowListUtils.addRow(rl, new String[] {"<b>Persistent directory</b>", HtmlUtils.htmlescape(persistentDir.trim())});
    RowListUtils.addRow(rl, new String[] {"<b>Maximum time-to-live for persistent entries</b>", (long) binCache.getPersistentTimeToLiveInSec() + " secs."});     
    RowListUtils.addRow(rl, new String[] {"<b>Persistent cache key expression</b>", HtmlUtils.htmlescape(persistentKeyExpression.trim())});                
    // The "<" in the label is written as an entity because the label is emitted as HTML and is not
    // escaped.
    RowListUtils.addRow(rl, new String[] {"<b>Persistent filter</b><br/><i>The entries which match the filter will placed in the persistent cache. The filter overrules the theme &lt;wmscaching> setting.</i>", HtmlUtils.htmlescape(persistentFilter.trim())});
    pc.add(rl);
    
    // The two lists hold the same cache entries with the sort keys swapped. The first orders by
    // lastused then hits, the second by hits then lastused, both descending.
    if (cacheEnabled) {
      Sort sorter=new Sort();
      sorter.addColumnDesc("lastused");
      sorter.addColumnDesc("hits");
      rl = binCache.getLastUsedContentList(100,sorter);
      pc.add(rl);
      
      sorter=new Sort();
      sorter.addColumnDesc("hits");
      sorter.addColumnDesc("lastused");
      rl = binCache.getHitCountContentList(100,sorter);      
      pc.add(rl);
    }
    
    return pc;
  }

  /**
   * Estimates time saved as the average rendering time multiplied by the hit count, minus the
   * cache overhead, and expresses it as a percentage of that estimate plus the total rendering
   * time. It returns 0 with no hits, and 100 when there are hits but no rendering time recorded.
   * The result can be negative when the overhead exceeds the estimate.
   */
  private long cachePerformanceGainInPct() throws Exception
  {
    // Estimate the absolute cache time saving (by looking the avg. rendering cost for non-cached entries multiplied by the number of hits).
    long hitCount=GlobalRessources.getInstance().getWmsCache().getCacheHits();
    if (hitCount<=0) return 0;

    GlobalRessources gr=GlobalRessources.getInstance();

    double totalRendering=gr.getStatTotal("stat.rendering");

    // This early return also keeps the division below from running on a zero denominator.
    if (totalRendering<=0) return 100;

    double avgRendering=gr.getStatAvg("stat.rendering");
    double wmsCacheTotal=GlobalRessources.getInstance().getWmsCache().getCacheOverheadInSec();

    // Example: avg 0.5 s, 200 hits, 10 s overhead, 100 s total rendering gives
    // (100-10)*100/(100+100) = 45. Math.round on a double yields a long.
    return Math.round((avgRendering*hitCount-wmsCacheTotal)*100/(avgRendering*hitCount + totalRendering));
  }

}
