/*
 * Creates the WMS endpoint, context and command set from configuration XML. createEndpoint reads
 * the service address, its isexpression flag, the parameters and mapfile-parameters elements and
 * the subtype; createContext wraps the configuration and endpoint in a WMSContext; createCommands
 * turns command elements into four command objects seeded with the context's URL parameters. The
 * context passed to createCommands must come from createContext, since it is cast to WMSContext.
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

  /**
   * The factory holds no state, so there is nothing to release.
   */
  public void remove() throws Exception {
  }
  
  public Object createContext(Node xmlConfig, Endpoint endpoint) 
                                                       throws Exception {
    return new WMSContext(xmlConfig,(WMSEndpoint)endpoint);
  }

  public Command[] createCommands(Node xmlConfig, Object context) 
                                                       throws Exception {
    WMSContext wmsContext = (WMSContext)context;
    WMSMapserverConStrCommand mapfileCommand = null;
    WMSReadNativeCommand readNative = null;
    WMSReadSpatialCommand readSpatial = null;
    WMSReadPointCommand readPoint = null;
    // Each command element's parameters are read with the context's URL parameters passed
    // alongside; names are matched ignoring case, unknown names are skipped, and a repeated name
    // keeps the last element.
    NodeList nl = XMLTools2.getNodeList(xmlConfig,COMMAND);
    for (int i = 0; nl != null && i < nl.getLength(); i++) {
      Node n = nl.item(i);
      String commandName = XMLTools2.getAttribute(n,NAME);
      Properties parameters = 
        XMLTools2.childNodesToProperties(XMLTools2.getNode(n,PARAMETERS),
                                     wmsContext.getUrlParameters(),null);
      if (commandName.equalsIgnoreCase("read-native")) {
        readNative = new WMSReadNativeCommand(parameters); 
      } else if (commandName.equalsIgnoreCase("read-point")) {
        readPoint = new WMSReadPointCommand(parameters); 
      } else if (commandName.equalsIgnoreCase("read-spatial")) {
        readSpatial = new WMSReadSpatialCommand(parameters); 
      } else if (commandName.equalsIgnoreCase("mapfile-datasource")) {
        // The new map uses parameters as its defaults, so lookups fall back to the configured
        // values while the added entries stay in the wrapper. A default is added only when neither
        // the lower- nor upper-case key is set, so a configured FORMAT=image/jpeg suppresses the
        // image/png default.
        Properties p = new Properties(parameters);
        if (parameters.getProperty("format")  == null && 
            parameters.getProperty("FORMAT") == null) {
          p.setProperty("format","image/png");
        }
        if (parameters.getProperty("transparent") == null && 
            parameters.getProperty("TRANSPARENT") == null) {
          p.setProperty("transparent","true");
        }
        mapfileCommand = new WMSMapserverConStrCommand(p); 
      }
    }
    // Commands missing from the configuration are built from the context's URL parameters alone; a
    // mapfile command created here gets no format or transparent defaults.
    if (mapfileCommand == null) {
      mapfileCommand = new WMSMapserverConStrCommand(wmsContext.getUrlParameters()); 
    }
    if (readNative == null) {
      readNative =
          new WMSReadNativeCommand(wmsContext.getUrlParameters());
    }
    if (readSpatial == null) {
      readSpatial =
          new WMSReadSpatialCommand(wmsContext.getUrlParameters());
    }
    if (readPoint == null) {
      readPoint =
          new WMSReadPointCommand(wmsContext.getUrlParameters());
    }
    // The array always holds four commands in this order, whatever order the configuration listed
    // them in.
    return new Command[] { mapfileCommand,
      readNative,readSpatial,readPoint };
  }
 
  public Endpoint createEndpoint(Node xmlConfig) throws Exception {
    String wmsService = null;
    boolean wmsServiceIsExpr = false;
    Node wmsServiceNode = 
      XMLTools2.getNode(xmlConfig,SERVICE);
    if (wmsServiceNode != null) {
      // The service text is read from the element itself, and isexpression decides whether it is
      // later evaluated against each input row.
      wmsService = XMLTools2.getNodeValue(wmsServiceNode,".");
      wmsServiceIsExpr =  
        StringUtil.isTrue(XMLTools2.getAttribute(wmsServiceNode,ISEXPRESSION));
    }
    Properties parameters =
      XMLTools2.childNodesToProperties(XMLTools2.getNode(xmlConfig,PARAMETERS),
                                       null,null);
    // Endpoint metadata comes from the mapfile-parameters element, whereas WMSContext reads
    // mapfile-metadata.
    Properties mapfileMetadata =
      XMLTools2.childNodesToProperties(XMLTools2.getNode(xmlConfig,MAPFILE_PARAMETERS),
                                       null,null);
    String wmsSubtype = XMLTools2.getNodeValue(xmlConfig,WMSSUBTYPE);
    WMSEndpoint endpoint = new WMSEndpoint(wmsService, wmsServiceIsExpr,
                                           mapfileMetadata, parameters,wmsSubtype);
    // set passes the configuration element on to the base endpoint class.
    endpoint.set(xmlConfig);
    return endpoint;
  }
}
