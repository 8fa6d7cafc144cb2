/*
 * Builds the stream data source pieces from XML configuration: an endpoint carrying the optional
 * dir value, a STREAMContext for each endpoint and configuration node, and the commands a stream
 * table supports. Each createCommands call returns new command instances, so no command state is
 * shared between calls.
 */
package com.vellatra.cbinfo.datasource.impl.stream;

import com.vellatra.cbinfo.datasource.impl.stream.command.STREAMDropCommand;
import com.vellatra.cbinfo.datasource.impl.stream.command.STREAMReadCommand;
import com.vellatra.cbinfo.datasource.impl.stream.command.STREAMReadSpatialCommand;
import com.vellatra.cbinfo.datasource.impl.stream.command.STREAMResetCommand;
import com.vellatra.cbinfo.datasource.impl.stream.command.STREAMWriteCommand;
import com.vellatra.cbinfo.datasource.interfaces.Command;
import com.vellatra.cbinfo.datasource.interfaces.Endpoint;
import com.vellatra.cbinfo.datasource.interfaces.XmlFactory;
import com.vellatra.cbinfo.util.XMLTools2;

import org.w3c.dom.Node;

/**
 * Provides factory methods for the DataSource component. Create stream context
 * from endpoint and configuration, create stream commands and endpoints from
 * configuration.
 */
public class STREAMFactory implements XmlFactory {

    @Override
    public Object createContext(Node xmlConfig, Endpoint endpoint)
            throws Exception {
        return new STREAMContext(xmlConfig, endpoint);
    }

    @Override
    public Command[] createCommands(Node xmlConfigNode, Object context)
            throws Exception {

        STREAMReadCommand read = new STREAMReadCommand();
        STREAMReadCommand readSpatial = new STREAMReadSpatialCommand();
        STREAMWriteCommand write = new STREAMWriteCommand();
        STREAMResetCommand reset = new STREAMResetCommand();
        STREAMDropCommand drop = new STREAMDropCommand();

        // The order is reset, read, read-spatial, write, drop; read-spatial subclasses the read
        // command, which is why it fits a STREAMReadCommand variable.
        Command c[] = { reset, read, readSpatial, write, drop };
        return c;

    }

    @Override
    public void remove() throws Exception {
    }

    @Override
    public Endpoint createEndpoint(Node xmlConfig) throws Exception {

        Node n = XMLTools2.getNode(xmlConfig, "dir");

        // Stays null when the configuration has no dir element, and the endpoint is then built
        // with a null directory.
        String dir = null;
        if (n != null) {

            dir = XMLTools2.getNodeValue(n);
        }

        STREAMEndpoint endpoint = new STREAMEndpoint(dir);
        // The whole configuration node is also passed to the endpoint's inherited set method once
        // the directory is fixed.
        endpoint.set(xmlConfig);
        return endpoint;
    }
}
