/*
 * Lists the contents of the directory named by the "cbinfo.admin.sfs.schema.dir" parameter as a
 * row list wrapped in a result. If the listing is null, it logs the attempted path and returns an
 * error result instead.
 */
package com.vellatra.cbinfo.request.server.system;

import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.jdaf.log.server.JdafLogger;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.request.pub.SimpleRequest;

import java.io.File;

public class SystemSfsSchemas extends SystemRequest 
{
   @Override
   public PCollection execute(SimpleRequest req) throws Exception
   {
      String schemadir = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.admin.sfs.schema.dir");
      File dir = new File(schemadir);
      // The path is made canonical before listing; an IOException from getCanonicalPath propagates
      // to the caller.
      RowList dirlist = SystemUtils.directoryToRowList(dir.getCanonicalPath());
      if (dirlist == null)
      {
         // The error text quotes the configured value, not the canonical path, so it matches what
         // is in the configuration.
         String errmsg = "Unable to locate SFS schema directory.  Tried to use path '" + schemadir + "'";
         (new JdafLogger(SystemPMLogFiles.class)).error(errmsg);
         return SystemJDAFResult.newJDAFError(errmsg);
      }
      return new SystemJDAFResult(dirlist);
   }
}
