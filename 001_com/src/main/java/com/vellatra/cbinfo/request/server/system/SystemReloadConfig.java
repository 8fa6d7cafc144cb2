package com.vellatra.cbinfo.request.server.system;

import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.jdaf.pcollection.Column;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.request.pub.SimpleRequest;

/**
 * This request reloads all cached documents (config files), to force a reload when config files has been edited.
 */
public class SystemReloadConfig extends SystemRequest {
  public PCollection execute (final SimpleRequest req) throws Exception {
    // The timer starts before the cache is cleared, so the reported time covers both clearing and
    // reloading.
    GlobalRessources.Timer t = new GlobalRessources.Timer();
    // The cache is cleared first so the reload does not reuse cached documents.
    GlobalRessources.getInstance().getDocumentCache().clearCache();
    GlobalRessources.getInstance().forceReload();

    String msg = SystemUtils.iso8601() + " Site configuration reloaded in " + t.elapsedInMillis() + " ms\n";
    return new Column(msg);
  }
}
