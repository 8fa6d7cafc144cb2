/*
 * Serves as the endpoint for redirect datasources; each createConnection call returns a new
 * DSRedirectConnection, and remove has nothing to release.
 */
package com.vellatra.cbinfo.datasource.impl.redirect;

import com.vellatra.cbinfo.datasource.configuration.StandardEndpointContext;
import com.vellatra.cbinfo.datasource.interfaces.Connection;
import com.vellatra.cbinfo.datasource.interfaces.Endpoint;

public class DSRedirectEndpoint extends StandardEndpointContext implements Endpoint {

    public DSRedirectEndpoint() {
    }

    // creates a connection for this endpoint
    public Connection createConnection() throws Exception {
        DSRedirectConnection c = new DSRedirectConnection();
        return c;
    }

    public void remove() throws Exception {
    }
}
