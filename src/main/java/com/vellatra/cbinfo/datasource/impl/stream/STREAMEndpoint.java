/*
 * Holds the directory set for stream based tables and passes itself to each new STREAMConnection
 * made by createConnection, so the connection can read that directory back through getDir. The
 * no-argument constructor leaves the directory null.
 */
package com.vellatra.cbinfo.datasource.impl.stream;

import com.vellatra.cbinfo.datasource.configuration.StandardEndpointContext;
import com.vellatra.cbinfo.datasource.interfaces.Connection;
import com.vellatra.cbinfo.datasource.interfaces.Endpoint;

import java.util.Properties;

/**
 * Implements an endpoint class for stream based tables.
 */
public class STREAMEndpoint extends StandardEndpointContext implements Endpoint {

    /** Table directory. */
    private String dir = null;

    /**
     * Constructor.
     * 
     * @throws Exception
     */
    public STREAMEndpoint() throws Exception {

    }

    /**
     * Constructor.
     * 
     * @param dir_
     * @throws Exception
     */
    public STREAMEndpoint(String dir_) throws Exception {
        // May be null, as when the factory finds no dir node in the configuration.
        this.dir = dir_;
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            remove();
        } finally {
            super.finalize();
        }
    }

    @Override
    public void remove() throws Exception {
    }

    @Override
    public Properties getCapabilities() {
        // No capabilities are reported, so callers receive null rather than an empty Properties.
        return null;
    }

    @Override
    public Connection createConnection() throws Exception {
        return new STREAMConnection(this);
    }

    public String getDir() {
        return this.dir;
    }

}
