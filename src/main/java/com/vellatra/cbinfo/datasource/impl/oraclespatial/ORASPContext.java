/*
 * Database context for Oracle Spatial datasources, adding nothing to DBContext; the extract and
 * read-spatial commands cast their context to this type.
 */
package com.vellatra.cbinfo.datasource.impl.oraclespatial;

import com.vellatra.cbinfo.datasource.impl.database.DBContext;
import com.vellatra.cbinfo.datasource.interfaces.Endpoint;

import org.w3c.dom.Node;

public class ORASPContext extends DBContext
{

  public ORASPContext(Node xmlConfig,Endpoint endpoint) throws Exception
  {
    super(xmlConfig, endpoint);
  }

}
