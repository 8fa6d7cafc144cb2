/*
 * Lists the locally configured datasources as a three-column RowList of name, configuration file
 * and endpoint name. When the first input column holds a session id, the datasources come from
 * that session's manager; otherwise they come from the global manager. A missing manager or
 * iterator yields an empty list that still carries the column layout, never null.
 */
package com.vellatra.cbinfo.request.server.system;

import com.vellatra.cbinfo.datasource.datasourcemanager.Datasource;
import com.vellatra.cbinfo.datasource.datasourcemanager.DatasourceManager;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.servlet.adminservlet.RowListUtils;
import com.vellatra.cbinfo.session.server.CBInfoServerSession;
import com.vellatra.cbinfo.session.server.CBInfoSessionManager;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vellatra.jdaf.request.pub.SimpleRequest;

import java.util.Iterator;

/**
 * Returns a complete list of all datasources.
 */
public class SystemDatasources extends SystemRequest
{
  public PCollection execute(SimpleRequest req) throws Exception
  {
    DatasourceManager dm=null;
    Iterator iter=null;
    String sessionid=null;
    // Input is optional. A null input, or a null first column, falls back to the global datasource
    // manager.
    if (req.getInput()!=null)
      if (!req.getInput().toRow().column(0).isNull())
        sessionid=req.getInput().toRow().column(0).toString();

    ColumnMetadata[] cm=
    {
      new ColumnMetadata("Datasource",5),
      new ColumnMetadata("Source file",5),
      new ColumnMetadata("Endpoint",5)
    };
    RowMetadata rm=new RowMetadata("datasources",cm);

    if (sessionid!=null)
    {
      CBInfoSessionManager sesMan=CBInfoSessionManager.getInstance();
      CBInfoServerSession ses= sesMan.getSession(sessionid);
      dm=ses.getDatasourceManager();
      if (dm!=null)
        iter=dm.createLocalDatasourceIterator();
    }
    else
    {
      dm=GlobalRessources.getInstance().getDatasourceManager();
      if (dm!=null)
        iter=dm.createLocalDatasourceIterator();
    }

    // The list is created before the null check, so callers always receive the column headings
    // even when there is nothing to list.
    RowList rl=rm.createRowList();
    if ((dm==null)||(iter==null))
      return rl;

    while (iter.hasNext())
    {
      Datasource datasource=(Datasource)iter.next();
      // Null entries are skipped, so one missing datasource does not end the listing.
      if (datasource==null)
        continue;

      // The three values are added in the same order as the column metadata defined above.
      RowListUtils.addRow(rl,new String[] {datasource.getName(),datasource.getConfigFilename(),datasource.getEndpoint().getName()});
    }

    return rl;
  }
}
