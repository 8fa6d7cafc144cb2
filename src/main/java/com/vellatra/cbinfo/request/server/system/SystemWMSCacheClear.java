/*
 * Clears part of the shared WMS cache, chosen by an optional "type" input column, and returns a
 * message naming that part. With no input, or no "type" column, the whole cache is cleared.
 */
package com.vellatra.cbinfo.request.server.system;

import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.util.BinaryCache;
import com.vellatra.jdaf.pcollection.Column;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.request.pub.SimpleRequest;

public class SystemWMSCacheClear extends SystemRequest
{

  public PCollection execute(SimpleRequest req)  throws Exception
  {
    BinaryCache.ClearType clearType=BinaryCache.ClearType.clearAll;
    
    String arg=null;

    if (req.getInput()!=null) {
      if (req.getInput().toRow().columnExists("type")) {
        arg=req.getInput().toRow().column("type").toString();
      }
      if (arg!=null) {
        // Matching ignores case. An unrecognized value throws before clear is called, so it never
        // falls back to clearing everything.
        if (arg.equalsIgnoreCase("all")) {
          clearType=BinaryCache.ClearType.clearAll;
        } else if (arg.equalsIgnoreCase("transient")) {
          clearType=BinaryCache.ClearType.clearTransient;
        } else if (arg.equalsIgnoreCase("persistent")) {
          clearType=BinaryCache.ClearType.clearPersistent;
        } else if (arg.equalsIgnoreCase("stats")) {
          clearType=BinaryCache.ClearType.clearStats;
        } else {
          throw new Exception("SystemWMSCacheClear: Unknown type: \"" + arg + "\"");
        }
      }
    }

    GlobalRessources.getInstance().getWmsCache().clear(clearType);
    // The message uses the clear type's own description, so it names exactly what was cleared.
    return new Column("WMS Cache (" + clearType.getDescription() + ") cleared");
  }

}
