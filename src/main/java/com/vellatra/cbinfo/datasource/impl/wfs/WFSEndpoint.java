/*
 * Holds the connection settings for one WFS server: service address, URL parameters and mapfile
 * metadata, HTTP method, request and bbox encodings, charset, and optional authentication and
 * certificate flags. WFSFactory.createEndpoint builds it from configuration and sets the optional
 * values through setters. Each createConnection call then hands the whole object to a new
 * WFSConnection. remove empties and drops the two Properties maps.
 */
package com.vellatra.cbinfo.datasource.impl.wfs;

import com.vellatra.cbinfo.datasource.configuration.StandardEndpointContext;
import com.vellatra.cbinfo.datasource.interfaces.Connection;
import com.vellatra.cbinfo.datasource.interfaces.Endpoint;

import java.util.Properties;

public class WFSEndpoint extends StandardEndpointContext implements Endpoint {
  
  public static final String AUTH_BASIC = "Basic";

  private String wfsService  = null;
  private Properties wfsEndpointMetadata = null;
  /**
   * The constructor overwrites this and the defaults below with its arguments, even when they are
   * null.
   */
  private Properties wfsEndpointParameters = new Properties();
  private String httpMethod = "get";
  private String wfsRequestEncoding = "kvp";
  private String kvpBboxEncoding = "bbox";
  private String charsetName = null;
  
  /**
   * Only the type has a default; user and password stay null unless an authentication element
   * supplies them.
   */
  private String authType     = AUTH_BASIC;
  private String authUser     = null;
  private String authPassword = null;
  
  private boolean useCertificate = false;

  
  public WFSEndpoint(String wfsService, Properties wfsEndpointMetadata,
      Properties wfsEndpointParameters, String httpMethod,
      String wfsRequestEncoding, String kvpBboxEncoding, String charsetName) throws Exception {
    super();
    this.wfsService = wfsService;
    this.wfsEndpointParameters = wfsEndpointParameters;
    this.wfsEndpointMetadata  = wfsEndpointMetadata;
    this.httpMethod = httpMethod;
    this.wfsRequestEncoding = wfsRequestEncoding;
    this.kvpBboxEncoding = kvpBboxEncoding;
    this.charsetName = charsetName;
    // Marks the endpoint with a "novalidate" capability set to "true".
    getCapabilities().put("novalidate", "true");
  }
  
  public Connection createConnection() throws Exception {
    return new WFSConnection(this);
  }
  
  
  public String getWfsService() {
    return wfsService;
  }
  
  public Properties getWfsEndpointMetadata() {
    return wfsEndpointMetadata;
  }
  
  public Properties getWfsEndpointParameters() {
    return wfsEndpointParameters;
  }
  
  public void remove() throws Exception {
    wfsService = null;
    
    if(wfsEndpointMetadata!=null){
      // clear() empties the map in place, so anything holding the same Properties reference also
      // sees it empty.
      wfsEndpointMetadata.clear();
      wfsEndpointMetadata = null;
    }
    
    if(wfsEndpointParameters!=null){
      wfsEndpointParameters.clear();
      wfsEndpointParameters = null;
    }
    
  }

  public String getHttpMethod()
  {
    return this.httpMethod;
  }
  
  public String getWfsRequestEncoding()
  {
    return this.wfsRequestEncoding;
  }

  public String getKvpBboxEncoding()
  {
    return this.kvpBboxEncoding;
  }
  
  public String getCharsetName()
  {
    return this.charsetName;
  }
  
  public String getAuthType() {
    return authType;
  }
  
  public void setAuthType(String authType) {
    this.authType = authType;
  }
  
  public String getAuthUser() {
    return authUser;
  }
  
  public void setAuthUser(String authUser) {
    this.authUser = authUser;
  }
  
  public String getAuthPassword() {
    return authPassword;
  }
  
  public void setAuthPassword(String authPassword) {
    this.authPassword = authPassword;
  }
  
  public boolean isUseCertificate() {
    return useCertificate;
  }
  
  public void setUseCertificate(boolean useCertificate) {
    this.useCertificate = useCertificate;
  }
}
