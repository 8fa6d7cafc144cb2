/*
 * Returns the configuration node of one named datasource, formatted as text in a Column. It
 * returns null when that datasource has no configuration node. With a session id in the input, the
 * session's datasource manager is searched; otherwise the global one is used.
 */
package com.vellatra.cbinfo.request.server.system;

import com.vellatra.cbinfo.datasource.datasourcemanager.Datasource;
import com.vellatra.cbinfo.datasource.datasourcemanager.DatasourceManager;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.session.server.CBInfoServerSession;
import com.vellatra.cbinfo.session.server.CBInfoSessionManager;
import com.vellatra.jdaf.pcollection.Column;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.request.pub.SimpleRequest;

/**
 * Returns a dump of a datasource configuration.
 */
public class SystemDatasource extends SystemRequest
{
  /**
   * These are input column positions. The datasource name is read from column 0 and the optional
   * session id from column 1.
   */
  static public final int DATASOURCECOLUMN=0;
  static public final int SESSIONIDCOLUMN=1;

  public SystemDatasource() {}

  public PCollection execute(SimpleRequest req) throws Exception
  {
    String datasource=req.getInput().toRow().column(DATASOURCECOLUMN).toString();
    DatasourceManager dm;
    // A null session column selects the global manager instead of a session's manager.
    if (!req.getInput().toRow().column(SESSIONIDCOLUMN).isNull())
    {
      String sessionid=req.getInput().toRow().column(SESSIONIDCOLUMN).toString();
      CBInfoSessionManager sesMan=CBInfoSessionManager.getInstance();
      CBInfoServerSession ses= sesMan.getSession(sessionid);
      dm=ses.getDatasourceManager();
    }
    else
      dm=GlobalRessources.getInstance().getDatasourceManager();

    Datasource ds=dm.getDatasource(datasource);
    if (ds.getConfigNode()!=null)
      return new Column(SystemUtils.formatNode(ds.getConfigNode()));

    return null;
  }
}
