/*
 * Lists the names of all endpoints known to the global datasource manager as a one-column RowList.
 * It returns null when there is no manager, and an empty list when the manager gives no iterator
 * or no endpoints.
 */
package com.vellatra.cbinfo.request.server.system;

import com.vellatra.cbinfo.datasource.datasourcemanager.DatasourceManager;
import com.vellatra.cbinfo.datasource.interfaces.Endpoint;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vellatra.jdaf.request.pub.SimpleRequest;

import java.util.Iterator;

/**
 * Returns a list  of all endpoints.  The list is a one-column RowList or null
 * if there is no datasource manager.
 */
public class SystemEndpoints extends SystemRequest
{
  public SystemEndpoints() {}

  public PCollection execute(SimpleRequest req) throws Exception
  {
    DatasourceManager dm=GlobalRessources.getInstance().getDatasourceManager();
    if (dm==null)
      return null;

    ColumnMetadata[] cm=
    {
      new ColumnMetadata("Endpoint",5)
    };
    RowMetadata rm=new RowMetadata("endpoints",cm);
    RowList rl=rm.createRowList();

    Iterator iter=dm.createEndpointIterator();
    // A null iterator is treated like an exhausted one and yields an empty list.
    while ((iter!=null)&&(iter.hasNext()))
    {
      Endpoint endpoint=(Endpoint)iter.next();
      // Null entries are skipped. Every other endpoint adds one row holding only its name.
      if (endpoint==null)
        continue;

      Row r=rl.createRow();
      r.column(0).set(endpoint.getName());
    }

    return rl;
  }
}
