/*
 * Stores the service URL, a row of default request parameters and a configuration name, and hands
 * the first two to each new KMSGFIConnection.
 */
package com.vellatra.cbinfo.datasource.impl.kmsgfi;

import com.vellatra.cbinfo.datasource.interfaces.Connection;
import com.vellatra.cbinfo.datasource.interfaces.Endpoint;
import com.vellatra.jdaf.pcollection.Row;

import java.util.Properties;

/**
 * Implements Endpoint.
 * 
 */
public class KMSGFIEndpoint implements Endpoint {

    private String endpoint = null;
    private Row    values   = null;
    private String name     = null;

    public KMSGFIEndpoint(String endpoint, Row defaultValues, String name) {
        this.endpoint = endpoint;
        this.values = defaultValues.copy().toRow();
        this.name = name;
    }

    public Properties getCapabilities() throws Exception {
        return null;
    }

    public Connection createConnection() throws Exception {
        return new KMSGFIConnection(endpoint, values);
    }

    /**
     * After remove, createConnection passes null values to KMSGFIConnection, whose constructor
     * calls copy() on them, so no connection can be created.
     */
    public void remove() throws Exception {
        endpoint = null;
        values = null;
    }

    public String getName() {
        return name;
    }

}
