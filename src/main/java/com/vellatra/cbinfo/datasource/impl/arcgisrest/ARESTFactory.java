/*
 * Builds the ArcGIS REST datasource pieces from XML. createEndpoint makes the endpoint, and
 * createContext combines a config node and that endpoint into an ARESTContext. createCommands then
 * produces the commands and needs that context for their debug flag. Most of the string constants
 * are the element and attribute names read here and by the endpoint and context classes.
 */
package com.vellatra.cbinfo.datasource.impl.arcgisrest;

import com.vellatra.cbinfo.datasource.impl.arcgisrest.command.ARESTReadCommand;
import com.vellatra.cbinfo.datasource.impl.arcgisrest.command.ARESTReadSpatialCommand;
import com.vellatra.cbinfo.datasource.interfaces.Command;
import com.vellatra.cbinfo.datasource.interfaces.Endpoint;
import com.vellatra.cbinfo.datasource.interfaces.XmlFactory;
import com.vellatra.cbinfo.util.XMLTools2;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ARESTFactory implements XmlFactory{
    public static final String COMMAND = "command";
    public static final String SERVICE = "service";
    public static final String ARCGISREST = "arcgisrest";
            public static final String GDBVERSION = "gdbversion";
            public static final String OUTFIELDS = "outfields";
            public static final String LAYERID = "layerid";
            public static final String DEBUG = "debug";
            public static final String WHERE = "where";
    public static final String NAME = "name";
    public ARESTFactory(){}
    
    public void remove() throws Exception {
    }

    /**
     * The endpoint must be an ARESTEndpoint, otherwise the cast throws ClassCastException.
     */
    public Object createContext(Node xmlConfig, Endpoint endpoint) throws Exception {
        return new ARESTContext(xmlConfig,(ARESTEndpoint)endpoint);
    }

    public Command[] createCommands(Node xmlConfig, Object contextObj) throws Exception {
        NodeList cmdNL = XMLTools2.getNodeList(xmlConfig,COMMAND);
        // Two slots more than there are command nodes: slot 0 holds the built-in read command,
        // slot 1 read-spatial, and node i goes to slot i+2. For example, three command nodes give
        // an array of five.
        ARESTReadCommand[] cmd = new ARESTReadCommand[cmdNL.getLength()+2];
        // contextObj must be an ARESTContext, otherwise the cast throws ClassCastException.
        ARESTContext aContext = (ARESTContext)contextObj;
        cmd[0]= new ARESTReadCommand("read");
        cmd[1]= new ARESTReadSpatialCommand("read-spatial");
        
        // Each command copies the debug flag once here, so a later setDebug on the context does
        // not reach commands already built.
        cmd[0].setDebug(aContext.isDebug());
        cmd[1].setDebug(aContext.isDebug());
        
        // configured commands follow the two built-in ones
        for (int i=0;i<cmdNL.getLength(); i++){
            cmd[i+2]= new ARESTReadCommand(cmdNL.item(i));
            cmd[i+2].setDebug(aContext.isDebug());
        }//for
        return cmd;
    }

    public Endpoint createEndpoint(Node xmlConfig) throws Exception {
        
        // The endpoint is built from the service value and the arcgisrest node's gdbversion, and
        // then set() applies the standard endpoint configuration.
        ARESTEndpoint endpoint = new ARESTEndpoint(xmlConfig);
        endpoint.set(xmlConfig);
        
        return endpoint;
    }

}
