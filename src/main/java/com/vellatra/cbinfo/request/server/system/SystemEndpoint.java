/*
 * Formats the configuration node of the endpoint named in the first input column as text in a
 * Column. It returns null when there is no global datasource manager or no node for that name.
 */
package com.vellatra.cbinfo.request.server.system;

import com.vellatra.cbinfo.datasource.datasourcemanager.DatasourceManager;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.jdaf.pcollection.Column;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.request.pub.SimpleRequest;

import org.w3c.dom.Node;

/**
 * Returns a dump of an endpoint configuration node.
 */
public class SystemEndpoint extends SystemRequest
{
  public SystemEndpoint() {}

  public PCollection execute(SimpleRequest req) throws Exception
  {
    DatasourceManager ds=GlobalRessources.getInstance().getDatasourceManager();
    // This check runs before the input is read, so without a manager the input is never touched.
    if (ds==null)
      return null;
    String endpoint=req.getInput().toRow().column(0).toString();
    Node n=ds.getEndpointConfigNode(endpoint);
    if (n==null)
      return null;
    return new Column(SystemUtils.formatNode(n));
  }
}
