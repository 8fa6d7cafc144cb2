/*
 * Factory used by the datasource configuration to build this datasource from XML. createEndpoint
 * reads the login, password and srs node values and the name attribute into a KMSGKEndpoint.
 * createContext builds a KMSGKContext that instantiates the configured function. createCommands
 * supplies the single read command, and connections made by the endpoint later combine all three.
 */
package com.vellatra.cbinfo.datasource.impl.kmsgk.v3_0;

import com.vellatra.cbinfo.datasource.impl.kmsgk.v3_0.command.KMSGKReadCommand;
import com.vellatra.cbinfo.datasource.interfaces.Command;
import com.vellatra.cbinfo.datasource.interfaces.Endpoint;
import com.vellatra.cbinfo.datasource.interfaces.XmlFactory;
import com.vellatra.cbinfo.util.XMLTools2;
import com.vellatra.jdaf.log.server.JdafLogger;

import org.w3c.dom.Node;

public class KMSGKFactory implements XmlFactory {
    private static final JdafLogger logger = new JdafLogger(KMSGKFactory.class);

    public KMSGKFactory() {
        logger.info("KMS Geokey 3.0 datasource build 3.0 b001");
    }


    public void remove() throws Exception {
    }


    public Object createContext(Node xmlConfig, Endpoint endpoint) throws Exception {
        return new KMSGKContext(xmlConfig, endpoint);
    }


    /**
     * Always returns exactly one command, named read; the XML node and the context are not used.
     */
    public Command[] createCommands(Node xmlConfig, Object ocontext) throws Exception {
        return new Command[] {
            new KMSGKReadCommand()
        };
    }


    public Endpoint createEndpoint(Node xmlConfig) throws Exception {
        String login = XMLTools2.getNodeValue(xmlConfig, "login");
        String password = XMLTools2.getNodeValue(xmlConfig, "password");
        String srs = XMLTools2.getNodeValue(xmlConfig, "srs");
        String name = XMLTools2.getAttribute(xmlConfig, "name");

        KMSGKEndpoint endpoint = new KMSGKEndpoint(login, password, srs, name);
        // set is inherited, not defined in KMSGKEndpoint; it receives the whole endpoint config
        // node after the credentials have been stored.
        endpoint.set(xmlConfig);
        return endpoint;
    }
}
