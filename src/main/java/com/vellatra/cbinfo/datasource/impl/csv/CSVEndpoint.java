/*
 * Names a CSV directory and a name. Each createConnection call returns a new CSVConnection, which
 * resolves file paths against getDirectory.
 */
package com.vellatra.cbinfo.datasource.impl.csv;

import com.vellatra.cbinfo.datasource.configuration.StandardEndpointContext;
import com.vellatra.cbinfo.datasource.interfaces.Connection;
import com.vellatra.cbinfo.datasource.interfaces.Endpoint;

public class CSVEndpoint extends StandardEndpointContext implements Endpoint {

    private String fileName = null;
    private String directory = null;

    /**
     * dir may be null; CSVConnection then checks paths against the current working directory.
     */
    public CSVEndpoint(String dir, String fileName) {
        this.directory = dir;
        this.fileName = fileName;
    }

    public Connection createConnection() throws Exception {
        return new CSVConnection(this);
    }

    public void remove() throws Exception {
        
    }

    public String getDirectory() {
        return directory;
    }
}
