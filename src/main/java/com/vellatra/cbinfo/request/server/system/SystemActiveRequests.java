/*
 * Returns a copy of the session manager's session list whose row and column metadata are rebuilt
 * as new objects. The new metadata is built from the original names and type indexes.
 */
package com.vellatra.cbinfo.request.server.system;

import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vellatra.jdaf.request.pub.SimpleRequest;
import com.vellatra.jdaf.session.server.SessionManager;

/**
 * Returns a list of all sessions and the currently active requests in
 * them.
 */
public class SystemActiveRequests extends SystemRequest
{
  public PCollection execute(SimpleRequest req) throws Exception
  {
    RowList rl = SessionManager.getInstance().getSessions();
    return deepCopyMetaData((RowList) rl.copy());
  }


  // -------------------------------------------------------------------------------------------------------------------
  private static RowList deepCopyMetaData(RowList rl)
  {
    RowMetadata rm=rl.getMetadata();
    ColumnMetadata[] colmd=rm.getColumnMetadata();
    ColumnMetadata newmd[]=new ColumnMetadata[rm.size()];
    for(int i=0;i<colmd.length;i++)
      newmd[i]=new ColumnMetadata(colmd[i].getName(),colmd[i].getType().getIndex());
    RowMetadata newrm=new RowMetadata(rl.getName(),newmd);
    RowList rl2=new RowList(rl.getName(),newrm);
    // The rows of the copied list are added into the new list that carries the rebuilt metadata.
    rl2.add(rl);
    return rl2;
  }
}
