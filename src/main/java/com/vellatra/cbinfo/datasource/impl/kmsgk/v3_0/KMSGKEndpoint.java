/*
 * Endpoint that keeps the login, password and srs read from configuration and passes them to every
 * connection it creates.
 */
package com.vellatra.cbinfo.datasource.impl.kmsgk.v3_0;

import com.vellatra.cbinfo.datasource.configuration.StandardEndpointContext;
import com.vellatra.cbinfo.datasource.interfaces.Connection;
import com.vellatra.cbinfo.datasource.interfaces.Endpoint;

public class KMSGKEndpoint extends StandardEndpointContext implements Endpoint {
    private String login;
    private String password;
    private String srs;


    public KMSGKEndpoint(String login, String password, String srs, String name) {
        this.login = login;
        this.password = password;
        this.srs = srs;

        // Limiter disse endpoints til KUN at bruge novalidate=true i metadata
        getCapabilities().put("novalidate", "true");
    }


    /**
     * Each call builds a new connection from the current field values; after remove they are all
     * null.
     */
    public Connection createConnection() throws Exception {
        return new KMSGKConnection(login, password, srs);
    }


    public void remove() throws Exception {
        login = null;
        password = null;
        srs = null;
    }
}
