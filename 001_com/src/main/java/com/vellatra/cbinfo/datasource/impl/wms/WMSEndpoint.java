/*
 * Holds a WMS service address, which may be an expression evaluated per input row, together with
 * endpoint-level parameter and metadata maps and a subtype, and turns these into request URLs.
 * createConnection hands out WMSConnection objects bound to this endpoint, and remove clears and
 * drops both maps.
 */
package com.vellatra.cbinfo.datasource.impl.wms;

import com.vellatra.cbinfo.datasource.configuration.StandardEndpointContext;
import com.vellatra.cbinfo.datasource.interfaces.Connection;
import com.vellatra.cbinfo.datasource.interfaces.Endpoint;
import com.vellatra.jdaf.expression.StringExpression;
import com.vellatra.jdaf.pcollection.Column;
import com.vellatra.jdaf.pcollection.Row;

import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Properties;

public class WMSEndpoint extends StandardEndpointContext implements Endpoint {
  private String wmsService = null;
  private boolean wmsServiceIsExpr = false;
  private Properties wmsEndpointMetadata = null;
  private Properties wmsEndpointParameters = new Properties();
  private String wmsSubtype = null;

  public WMSEndpoint(String wmsService, boolean wmsServiceIsExpr,
               Properties wmsEndpointMetadata, Properties wmsEndpointParameters,
               String wmsSubtype) {
    this.wmsService = wmsService;
    this.wmsServiceIsExpr = wmsServiceIsExpr;
    this.wmsEndpointParameters = wmsEndpointParameters;
    this.wmsEndpointMetadata = wmsEndpointMetadata;
    // Adds "novalidate" = "true" to the capabilities map inherited from the base class.
    getCapabilities().put("novalidate","true");
    this.wmsSubtype = wmsSubtype;
  }

  public Connection createConnection() throws Exception {
    return new WMSConnection(this);
  } 

  /**
   * When the service is an expression, a new StringExpression is built from the stored text on
   * each call and evaluated against the row, so each row may yield a different base URL.
   */
  public String getWmsService(Row inputRow) throws Exception {
    if (wmsServiceIsExpr) {
      StringExpression expr = new StringExpression(wmsService);
      return expr.evaluate(inputRow);
    } else {
      return wmsService;
    }
  }

  public Properties getWmsEndpointMetadata() {
    return wmsEndpointMetadata;
  }

  public Properties getWmsEndpointParameters() {
    return wmsEndpointParameters;
  }
  
  public void remove() throws Exception {
    wmsService = null;
    if (wmsEndpointMetadata != null) {
      wmsEndpointMetadata.clear();
      wmsEndpointMetadata = null;
    }
    if (wmsEndpointParameters != null) {
      wmsEndpointParameters.clear();
      wmsEndpointParameters = null;
    }
  }

  /**
   * getUrlParameters below returns the same map as getWmsEndpointParameters.
   */
  public String getWmsSubtype() {
    return wmsSubtype;
  }

  public Properties getUrlParameters() {
    return wmsEndpointParameters;
  }

  public String buildUrl(Properties parameters, Row row, String parmSeparator)
    throws Exception {
    // The separator step turns "svc" into "svc?" and "svc?map=a" into "svc?map=a&", while "svc?"
    // or "svc?map=a&" stay unchanged.
    StringBuffer url = new StringBuffer(getWmsService(row));
    if (url.indexOf("?") < 0) {
      url.append("?");
    } else if (!url.toString().endsWith("&") && !url.toString().endsWith("?")) {
      url.append("&");
    }
    if (parameters != null) {
      Enumeration iter = parameters.propertyNames();
      while (iter.hasMoreElements()) {
        String name = (String)iter.nextElement();
        // Row columns take precedence over configured parameters
        if (row == null || !row.columnExists(name)) {
          String value = parameters.getProperty(name);       
          // Configured values are appended without encoding, and every pair, the last included, is
          // followed by parmSeparator; with "&", parameters {format=image/png} and a row holding
          // only width=3, the result is "svc?format=image/png&width=3&".
          url.append(name).append("=").append(value).append(parmSeparator);
        }
      }
    }
    // Every row column is added, whether or not it matches a configured parameter; its value
    // URL-encoded as UTF-8.
    for (int i = 0; row != null && i < row.size(); i++) {
      Column col = row.column(i);
      url.append(col.getName()).append("=").append(URLEncoder.encode(col.toString(), "UTF-8")).append(parmSeparator);
    }
    return url.toString();
  }
}
