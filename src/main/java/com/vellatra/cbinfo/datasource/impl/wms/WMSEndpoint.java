/*
 * Holds the connection-level WMS settings shared by datasources: the service URL or an expression
 * that produces it, endpoint parameters and metadata, and a subtype. buildUrl joins the service
 * URL, a parameter set and the values of an input row into a request URL with a query string, and
 * WMSContext routes its URL building here.
 */
package com.vellatra.cbinfo.datasource.impl.wms;

import com.vellatra.cbinfo.datasource.configuration.StandardEndpointContext;
import com.vellatra.cbinfo.datasource.interfaces.Connection;
import com.vellatra.cbinfo.datasource.interfaces.Endpoint;
import com.vellatra.cbinfo.servlet.adminservlet.URLParamEncoder;
import com.vellatra.jdaf.expression.StringExpression;
import com.vellatra.jdaf.pcollection.Column;
import com.vellatra.jdaf.pcollection.Row;
import com.tormeria.lib.util.StringUtils;

import java.util.Enumeration;
import java.util.Properties;

public class WMSEndpoint extends StandardEndpointContext implements Endpoint {

    private String wmsService = null;
    private boolean wmsServiceIsExpr = false;
    private Properties wmsEndpointMetadata = null;
    private Properties wmsEndpointParameters = new Properties();

    private String wmsSubtype = null;

    public WMSEndpoint(String wmsService, boolean wmsServiceIsExpr, Properties wmsEndpointMetadata,
            Properties wmsEndpointParameters, String wmsSubtype) {
        super();
        this.wmsService = wmsService;
        this.wmsServiceIsExpr = wmsServiceIsExpr;
        this.wmsEndpointParameters = wmsEndpointParameters;
        this.wmsEndpointMetadata = wmsEndpointMetadata;
        // Every endpoint is marked with the novalidate capability when it is built.
        getCapabilities().put("novalidate", "true");
        this.wmsSubtype = wmsSubtype;
    }

    @Override
    public Connection createConnection() throws Exception {
        return new WMSConnection(this);
    }

    /**
     * When the service is flagged as an expression, it is parsed and evaluated against the given
     * row on every call, so the URL can vary per row; otherwise the stored string is returned and
     * the row is unused.
     */
    public String getWmsService(Row inputRow) throws Exception {
        if (wmsServiceIsExpr) {
            StringExpression expr = new StringExpression(wmsService);
            return (expr.evaluate(inputRow));
        } else
            return (wmsService);
    }

    public Properties getWmsEndpointMetadata() {
        return wmsEndpointMetadata;
    }

    public Properties getWmsEndpointParameters() {
        return wmsEndpointParameters;
    }

    @Override
    public void remove() throws Exception {
        // After this call the getters for service data, metadata and parameters return null.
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

    public String getWmsSubtype() {
        return wmsSubtype;
    }

    public Properties getUrlParameters() {
        return (wmsEndpointParameters);
    }

    public String buildUrl(java.util.Properties parameters, Row row) throws Exception {
        StringBuilder url = new StringBuilder(getWmsService(row));
        // Adds '?' only if the service URL has none; a URL that already has a query gets its
        // parameters joined with '&'.
        if (StringUtils.indexOf(url, '?') < 0) {
            url.append('?');
        }
        if (parameters != null) {
            // propertyNames also yields keys from the Properties defaults chain, so inherited
            // entries are sent as well.
            Enumeration iter = parameters.propertyNames();
            while (iter.hasMoreElements()) {
                String name = (String) iter.nextElement();
                // skip all parameters that has to be replaced by row-values
                if (!(row != null && row.columnExists(name))) {
                    String value = parameters.getProperty(name);
                    if (StringUtils.lastChar(url) != '?') {
                        url.append('&');
                    }
                    url.append(URLParamEncoder.encode(name));
                    url.append("=");
                    url.append(URLParamEncoder.encode(value));
                }
            }
        }
        // Every row column is appended after the parameters, with its value taken from the
        // column's toString.
        for (int i = 0; row != null && i < row.size(); i++) {
            Column col = row.column(i);
            if (StringUtils.lastChar(url) != '?') {
                url.append('&');
            }
            url.append(URLParamEncoder.encode(col.getName()));
            url.append("=");
            url.append(URLParamEncoder.encode(col.toString()));
        }
        return url.toString();
    }

}
