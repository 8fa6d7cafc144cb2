/*
 * Creates the WMS endpoint, context and command set from XML configuration. createEndpoint reads
 * the service element, the parameters element and the mapfile-parameters element. createContext
 * wraps a datasource node in a WMSContext bound to that endpoint, and createCommands then builds
 * the four commands from the context's URL parameters, letting command elements replace each one.
 * decodeURLParameters is used both here and by WMSContext.
 */
package com.vellatra.cbinfo.datasource.impl.wms;

import com.vellatra.cbinfo.datasource.impl.wms.command.WMSMapserverConStrCommand;
import com.vellatra.cbinfo.datasource.impl.wms.command.WMSReadNativeCommand;
import com.vellatra.cbinfo.datasource.impl.wms.command.WMSReadPointCommand;
import com.vellatra.cbinfo.datasource.impl.wms.command.WMSReadSpatialCommand;
import com.vellatra.cbinfo.datasource.interfaces.Command;
import com.vellatra.cbinfo.datasource.interfaces.Endpoint;
import com.vellatra.cbinfo.datasource.interfaces.XmlFactory;
import com.vellatra.cbinfo.util.XMLTools2;
import com.vellatra.jdaf.global.StringUtil;
import com.vellatra.jdaf.global.TolerantURLDecoder;

import java.util.Enumeration;
import java.util.Properties;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WMSFactory implements XmlFactory {

    private static final String WMSSUBTYPE = "wmssubtype";
    private static final String COMMAND = "command";
    private static final String NAME = "name";
    private static final String MAPFILE_PARAMETERS = "mapfile-parameters";
    private static final String PARAMETERS = "parameters";
    private static final String ISEXPRESSION = "isexpression";
    private static final String SERVICE = "service";

    @Override
    public void remove() throws Exception {
    }

    @Override
    public Object createContext(Node xmlConfig, Endpoint endpoint) throws Exception {
        // The cast is unchecked, so the endpoint passed in must be a WMSEndpoint, such as one made
        // by createEndpoint.
        return new WMSContext(xmlConfig, (WMSEndpoint) endpoint);
    }

    @Override
    public Command[] createCommands(Node xmlConfig, Object context) throws Exception {
        WMSContext wmsContext = (WMSContext) context;

        WMSMapserverConStrCommand mapfileCommand = null;
        WMSReadNativeCommand readNative = null;
        WMSReadSpatialCommand readSpatial = null;
        WMSReadPointCommand readPoint = null;

        // Command names match case-insensitively; an unknown name is ignored, and for a repeated
        // name the last occurrence wins.
        NodeList nl = XMLTools2.getNodeList(xmlConfig, COMMAND);
        for (int i = 0; nl != null && i < nl.getLength(); i++) {
            Node n = nl.item(i);

            String commandName = XMLTools2.getAttribute(n, NAME);

            // Each command's parameters element is read together with the context's URL
            // parameters.
            Properties parameters = XMLTools2.childNodesToProperties(XMLTools2.getNode(n, PARAMETERS), wmsContext
                    .getUrlParameters(), null);
            if (commandName.equalsIgnoreCase("read-native")) {
                readNative = new WMSReadNativeCommand(parameters);
            } else if (commandName.equalsIgnoreCase("read-point")) {
                readPoint = new WMSReadPointCommand(parameters);
            } else if (commandName.equalsIgnoreCase("read-spatial")) {
                readSpatial = new WMSReadSpatialCommand(parameters);
            } else if (commandName.equalsIgnoreCase("mapfile-datasource")) {
                // The command parameters become the defaults of p, so lookups on p fall back to
                // them, while format and transparent are added only when absent in both cases. For
                // example, parameters holding FORMAT=image/jpeg keep that value and gain only
                // transparent=true.
                Properties p = new Properties(parameters);
                if (parameters.getProperty("format") == null && parameters.getProperty("FORMAT") == null)
                    p.setProperty("format", "image/png");
                if (parameters.getProperty("transparent") == null && parameters.getProperty("TRANSPARENT") == null)
                    p.setProperty("transparent", "true");

                mapfileCommand = new WMSMapserverConStrCommand(p);
            }
        }
        // Any command left unconfigured receives the context's own urlParameters object, so the
        // returned array always holds four non-null commands in the order mapfile, read-native,
        // read-spatial, read-point.
        if (mapfileCommand == null)
            mapfileCommand = new WMSMapserverConStrCommand(wmsContext.getUrlParameters());

        if (readNative == null)
            readNative = new WMSReadNativeCommand(wmsContext.getUrlParameters());

        if (readSpatial == null)
            readSpatial = new WMSReadSpatialCommand(wmsContext.getUrlParameters());

        if (readPoint == null)
            readPoint = new WMSReadPointCommand(wmsContext.getUrlParameters());

        return new Command[] { mapfileCommand, readNative, readSpatial, readPoint };
    }

    @Override
    public Endpoint createEndpoint(Node xmlConfig) throws Exception {

        String wmsService = null;
        boolean wmsServiceIsExpr = false;

        Node wmsServiceNode = XMLTools2.getNode(xmlConfig, SERVICE);
        if (wmsServiceNode != null) {
            wmsService = XMLTools2.getNodeValue(wmsServiceNode, ".");
            // isexpression is parsed with StringUtil.isTrue; the service stays null and
            // non-expression when there is no service element.
            wmsServiceIsExpr = StringUtil.isTrue(XMLTools2.getAttribute(wmsServiceNode, ISEXPRESSION));
        }

        Properties parameters = XMLTools2.childNodesToProperties(XMLTools2.getNode(xmlConfig, PARAMETERS), null, null);
        Properties mapfileMetadata = XMLTools2.childNodesToProperties(XMLTools2.getNode(xmlConfig, MAPFILE_PARAMETERS),
                null, null);
        // Only the endpoint parameters are URL-decoded; the mapfile-parameters set is stored as
        // read.
        decodeURLParameters(parameters);

        String wmsSubtype = XMLTools2.getNodeValue(xmlConfig, WMSSUBTYPE);
        WMSEndpoint endpoint = new WMSEndpoint(wmsService, wmsServiceIsExpr, mapfileMetadata, parameters, wmsSubtype);
        // The raw configuration node is handed to the endpoint after construction.
        endpoint.set(xmlConfig);
        return endpoint;
    }

    /**
     * Replaces each value with its decoded form in place and leaves keys as they are; keys()
     * covers only the table's own entries, not any Properties defaults.
     */
    protected static void decodeURLParameters(Properties parameters) {
        Enumeration keys = parameters.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            String value = parameters.getProperty(key);
            parameters.setProperty(key, TolerantURLDecoder.decode(value));
        }
    }
}
