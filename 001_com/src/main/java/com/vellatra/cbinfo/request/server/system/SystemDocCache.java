/*
 * Lists each document name held in the global document cache as a row with its display path and
 * load time. It returns null when the cache supplies no name list.
 */
package com.vellatra.cbinfo.request.server.system;

import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.servlet.adminservlet.AdminServletUtils;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vellatra.jdaf.request.pub.SimpleRequest;

import java.util.Vector;

/**
 * Returns a list of the documents in the document cache with their load times.
 */
public class SystemDocCache extends SystemRequest
{
  public SystemDocCache()
  {
    // empty
  }

  public PCollection execute(SimpleRequest req) throws Exception
  {
    Vector vec=GlobalRessources.getInstance().getDocumentCache().getDocumentNames();
    if (vec==null)
      return null;

    ColumnMetadata[] cm=
    {
      new ColumnMetadata("Pathname",5),
      new ColumnMetadata("With includes",5),
      new ColumnMetadata("No includes",5),
      new ColumnMetadata("Timings",2)
    };
    RowMetadata rm=new RowMetadata("doccache",cm);

    RowList rl=rm.createRowList();
    // The name vector is fetched once, so the rows follow its order and size at that moment. Each
    // load time is then looked up in the cache by name.
    for(int i=0;i<vec.size();i++)
    {
      String name=(String)vec.get(i);
      double loadtime=GlobalRessources.getInstance().getDocumentCache().getLoadtime(name);
      // The raw cache name is externalized and then regularized into a display path. That path
      // fills the first three columns, and the fourth holds the load time as a double.
      String filename=AdminServletUtils.regularizePathName(AdminServletUtils.externalizePathName(name));
      Row r=rl.createRow();
      r.column(0).set(filename);
      r.column(1).set(filename);
      r.column(2).set(filename);
      r.column(3).set(loadtime);
    }

    return rl;
  }

}
