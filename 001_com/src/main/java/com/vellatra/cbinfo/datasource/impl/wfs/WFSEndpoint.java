/*
 * Holds the settings for one WFS service: the service address, endpoint-level metadata and URL
 * parameters that each WFSContext starts from, the HTTP method, the request and bbox encodings,
 * and the charset. It creates a WFSConnection for each connection request and sets the capability
 * novalidate to true.
 */
package com.vellatra.cbinfo.datasource.impl.wfs;

import com.vellatra.cbinfo.datasource.configuration.StandardEndpointContext;
import com.vellatra.cbinfo.datasource.interfaces.Connection;
import com.vellatra.cbinfo.datasource.interfaces.Endpoint;

import java.util.Properties;

public class WFSEndpoint extends StandardEndpointContext implements Endpoint
{
  private String wfsService = null;

  private Properties wfsEndpointMetadata = null;

  private Properties wfsEndpointParameters = new Properties();
  
  /**
   * The initial values of these fields never survive construction, because the constructor assigns
   * every one of them, nulls included.
   */
  private String httpMethod = "get";
  
  private String wfsRequestEncoding = "kvp";
  
  private String kvpBboxEncoding = "bbox";
  
  private String charsetName = null;

  public WFSEndpoint(String wfsService, Properties wfsEndpointMetadata, Properties wfsEndpointParameters, String httpMethod, String wfsRequestEncoding, String kvpBboxEncoding, String charsetName) throws Exception
  {
    super();
    this.wfsService = wfsService;
    this.wfsEndpointParameters = wfsEndpointParameters;
    this.wfsEndpointMetadata = wfsEndpointMetadata;
    this.httpMethod = httpMethod;
    this.wfsRequestEncoding = wfsRequestEncoding;
    this.kvpBboxEncoding = kvpBboxEncoding;
    this.charsetName = charsetName;
    // Added after the fields are set, so every endpoint reports this capability.
    this.getCapabilities().put("novalidate", "true");
  }

  @Override
  public Connection createConnection() throws Exception
  {
    return new WFSConnection(this);
  }

  public String getWfsService()
  {
    return wfsService;
  }

  public Properties getWfsEndpointMetadata()
  {
    return wfsEndpointMetadata;
  }
  
  public Properties getWfsEndpointParameters()
  {
    return wfsEndpointParameters;
  }

  /**
   * Clears the Properties objects themselves before dropping them, so any other holder of the same
   * objects sees them empty; calling it twice does no harm.
   */
  public void remove() throws Exception
  {
    wfsService = null;
    if( wfsEndpointMetadata != null)
    {
      wfsEndpointMetadata.clear();
      wfsEndpointMetadata = null;
    }
    if(wfsEndpointParameters != null)
    {
      wfsEndpointParameters.clear();
      wfsEndpointParameters = null;
    }
  }

  public String getHttpMethod()
  {
    return httpMethod;
  }

  public String getWfsRequestEncoding()
  {
    return wfsRequestEncoding;
  }

  public String getKvpBboxEncoding()
  {
    return kvpBboxEncoding;
  }

  public String getCharsetName()
  {
    return charsetName;
  }
  
  

}
