/*
 * Holds the raster directory taken from the factory's <dir> element. Each createConnection returns
 * a new RASTERConnection for it. After remove, getDirectory returns null.
 */
package com.vellatra.cbinfo.datasource.impl.raster;

import com.vellatra.cbinfo.datasource.configuration.StandardEndpointContext;
import com.vellatra.cbinfo.datasource.interfaces.Connection;
import com.vellatra.cbinfo.datasource.interfaces.Endpoint;

public class RASTEREndpoint extends StandardEndpointContext implements Endpoint{
  private String directory = null;
  
  public RASTEREndpoint(String _directory)
  {
    this.directory = _directory;
  }
  
  public Connection createConnection() throws Exception{
    return new RASTERConnection(directory);
  }

  public void remove() throws Exception
  {
    directory = null;
  }

  public String getDirectory()
  {
    return directory;
  }
}
