/*
 * Builds the parts of a GetFeatureInfo datasource from its XML configuration. createEndpoint reads
 * service, login, password, servicename and version, plus the name attribute, into a default row
 * of the shared KMSGFIContext layout. createContext reads the WMS and output-mapping settings, and
 * createCommands supplies the three read commands.
 */
package com.vellatra.cbinfo.datasource.impl.kmsgfi;

import com.vellatra.cbinfo.datasource.impl.kmsgfi.command.KMSGFIReadNativeCommand;
import com.vellatra.cbinfo.datasource.impl.kmsgfi.command.KMSGFIReadPointCommand;
import com.vellatra.cbinfo.datasource.impl.kmsgfi.command.KMSGFIReadSpatialCommand;
import com.vellatra.cbinfo.datasource.interfaces.Command;
import com.vellatra.cbinfo.datasource.interfaces.Endpoint;
import com.vellatra.cbinfo.datasource.interfaces.XmlFactory;
import com.vellatra.cbinfo.util.XMLTools2;
import com.vellatra.jdaf.pcollection.Row;

import org.w3c.dom.Node;

/**
 * Implements an XmlFactory that will be responsible for creating the endpoint,
 * commands and context which are needed for GetFeatureInfo requests.
 * 
 */
public class KMSGFIFactory implements XmlFactory {

    public KMSGFIFactory() {
    }

    public void remove() throws Exception {
    }

    public Object createContext(Node xmlConfig, Endpoint endpoint) throws Exception {
        return new KMSGFIContext(xmlConfig, endpoint);
    }

    public Command[] createCommands(Node xmlConfig, Object context) throws Exception {
        // The config and context are not consulted; each call returns three new command objects.
        return new Command[] {
            new KMSGFIReadNativeCommand(),
            new KMSGFIReadSpatialCommand(),
            new KMSGFIReadPointCommand(),
        };
    }

    public Endpoint createEndpoint(Node xmlConfig) throws Exception {
        Row defaultValues = KMSGFIContext.getInputRowMetadata().createRow();

        String serviceURL = XMLTools2.getNodeValue(xmlConfig, "service");
        String login = XMLTools2.getNodeValue(xmlConfig, "login");
        String password = XMLTools2.getNodeValue(xmlConfig, "password");
        String serviceName = XMLTools2.getNodeValue(xmlConfig, "servicename");
        String version = XMLTools2.getNodeValue(xmlConfig, "version");
        String name = XMLTools2.getAttribute(xmlConfig, "name");

        setValue(defaultValues, "login", login);
        setValue(defaultValues, "password", password);
        setValue(defaultValues, "servicename", serviceName);
        setValue(defaultValues, "version", version);
        // The request parameter is fixed to GetFeatureInfo rather than read from config; a caller
        // row with its own request value would still replace it in
        // KMSGFIConnection.getURLConnection.
        setValue(defaultValues, "request", "GetFeatureInfo");

        return new KMSGFIEndpoint(serviceURL, defaultValues, name);
    }

    private void setValue(Row r, String name, String value) {
        // Same rule as KMSGFIContext.setValue: null or empty strings leave the column unset.
        if (value != null && value.length() > 0) {
            r.column(name).set(value);
        }
    }

}
