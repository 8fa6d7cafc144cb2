package com.vellatra.cbinfo.request.server.system;

import com.vellatra.cbinfo.datasource.datasourcemanager.Datasource;
import com.vellatra.cbinfo.datasource.datasourcemanager.DatasourceManager;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.session.server.CBInfoServerSession;
import com.vellatra.cbinfo.session.server.CBInfoSessionManager;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.request.pub.SimpleRequest;

/**
 * Constructs a datasource and executes the datasource, returning the contents of the datasource back to the client.
 * If any object is returned from the datasource, it must be of type PCollection.
 * <br><b>Note: This request does not create or alter session context in any way.</b>
 */

public class SystemReadDatasource extends SystemRequest {
  /**
   * Input row layout: column 0 holds the datasource name, column 1 an optional session id.
   */
  public static final int DATASOURCECOLUMN = 0;
  public static final int SESSIONIDCOLUMN  = 1;

  public PCollection execute (final SimpleRequest req) throws Exception {
    DatasourceManager dm = null;
    String datasource = req.getInput().toRow().column(DATASOURCECOLUMN).toString();
    // With a session id, the datasource comes from that session's datasource manager. Without one,
    // the global manager is used.
    if (!req.getInput().toRow().column(SESSIONIDCOLUMN).isNull()) {
      String sessionid = req.getInput().toRow().column(SESSIONIDCOLUMN).toString();
      CBInfoSessionManager sesMan = CBInfoSessionManager.getInstance();
      CBInfoServerSession ses = sesMan.getSession(sessionid);
      dm = ses.getDatasourceManager();
    }
    else
      dm = GlobalRessources.getInstance().getDatasourceManager();

    // Get the datasource with the name specified
    Datasource ds = dm.getDatasource(datasource);

    // Execute it and read response
    Object o = ds.execute("read", null);

    // A non-null result is cast to PCollection, so any other type throws ClassCastException. A
    // null result is returned as null.
    return (o != null) ? ((PCollection) o).toRowList() : null;
  }
}
