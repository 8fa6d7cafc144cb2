/*
 * Lists the contents of the directory named by the "cbinfo.config.dir" parameter as a RowList
 * result. When that directory cannot be listed, it returns an error result instead.
 */
package com.vellatra.cbinfo.request.server.system;

import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.jdaf.log.server.JdafLogger;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.request.pub.SimpleRequest;

import java.io.File;

/**
 * Gets a list of all CBInfo configuration files.
 */
public class SystemCBInfoConfig extends SystemRequest
{
  public SystemCBInfoConfig()
  {
    // empty
  }

  public PCollection execute(SimpleRequest req) throws Exception
  {
    String cbinfo_config=GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.config.dir");
    File dir=new File(cbinfo_config);
    // The canonical path resolves relative segments before listing. A null RowList from the
    // listing helper counts as the directory being unavailable.
    RowList dirlist=SystemUtils.directoryToRowList(dir.getCanonicalPath());
    if (dirlist==null)
    {
      String errmsg="Unable to locate SpatialMap conf dir.  Tried to use path '"+cbinfo_config+"'";
      // The failure is logged and turned into an error result rather than thrown, so the caller
      // still receives a PCollection.
      new JdafLogger(SystemPMLogFiles.class).error(errmsg);
      return SystemJDAFResult.newJDAFError(errmsg);
    }

    return new SystemJDAFResult(dirlist);
  }

}
