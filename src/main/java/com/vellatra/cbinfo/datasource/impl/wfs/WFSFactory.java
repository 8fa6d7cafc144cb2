/*
 * Builds the WFS endpoint, its per-datasource WFSContext and the list of commands from XML
 * configuration. createEndpoint reads the server-wide settings with defaults, and createContext
 * wraps a datasource node and the endpoint into a WFSContext. createCommands then uses that
 * context's URL parameters and mapfile metadata. Command order is fixed: the default mapfile,
 * read-spatial, read and extract commands when a typename is set, then one command per configured
 * "command" element, then an extract command tied to the last configured read-spatial command.
 * This class writes defaults only into fresh Properties objects, never into the context's maps.
 */
package com.vellatra.cbinfo.datasource.impl.wfs;

import com.vellatra.cbinfo.datasource.impl.wfs.command.WFSExtractCommand;
import com.vellatra.cbinfo.datasource.impl.wfs.command.WFSGetCommand;
import com.vellatra.cbinfo.datasource.impl.wfs.command.WFSGetFeatureCommand;
import com.vellatra.cbinfo.datasource.impl.wfs.command.WFSMapserverConStrCommand;
import com.vellatra.cbinfo.datasource.impl.wfs.command.WFSPostCommand;
import com.vellatra.cbinfo.datasource.impl.wfs.command.WFSReadSpatialCommand;
import com.vellatra.cbinfo.datasource.interfaces.Command;
import com.vellatra.cbinfo.datasource.interfaces.Endpoint;
import com.vellatra.cbinfo.datasource.interfaces.XmlFactory;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.util.XMLTools2;
import com.vellatra.jdaf.expression.StringExpression;
import com.vellatra.jdaf.global.StringUtil;

import java.util.Properties;
import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WFSFactory implements XmlFactory {

  private static final String VERSION_NUMBER    = "1.0.0";
  private static final String SRSNAME            = "srsname";
  private static final String ISEXPRESSION       = "isexpression";
  private static final String COMMAND            = "command";
  private static final String GET                = "get";
  private static final String GET_FEATURE        = "GetFeature";
  private static final String HTTPMETHOD         = "httpmethod";
  private static final String CHARSETNAME        = "charsetname";
  private static final String FILTER             = "filter";
  private static final String KVP                = "kvp";
  private static final String KVPBBOXENCODING    = "kvpbboxencoding";
  private static final String MAPFILE_METADATA   = "mapfile-metadata";
  private static final String MAXFEATURES        = "maxfeatures";
  private static final String NAME               = "name";
  private static final String PARAMETERS         = "parameters";
  private static final String READ               = "read";
  private static final String REQUEST            = "request";
  private static final String SERVICE            = "service";
  private static final String TYPE               = "type";
  private static final String TYPENAME           = "typename";
  private static final String VERSION            = "version";
  private static final String WFS_REQUEST_METHOD = "wfs_request_method";
  private static final String WFS_TYPENAME       = "wfs_typename";
  private static final String WFS_VERSION        = "wfs_version";
  private static final String WFSREQUESTENCODING = "wfsrequestencoding";
  private static final String USECERTIFICATE = "usecertificate";
  
  private static final String PASSWORD = "password";
  private static final String USER = "user";
  private static final String AUTHENTICATION = "authentication";


  public Command[] createCommands(Node xmlConfig,
      Object context) throws Exception {
    WFSContext wfsContext = (WFSContext)context;
    Properties readSpatialParameters = null;
    NodeList nl = XMLTools2.getNodeList(xmlConfig, COMMAND);
    Vector v = new Vector();
    // Each default command is created only when the context's URL parameters contain a typename;
    // otherwise the helper returns null and nothing is added.
    Command cmd = createDefaultMapserverConStrCommand(wfsContext);
    if (cmd != null) v.add(cmd);
    cmd = createDefaultReadSpatialCommand(wfsContext);
    if (cmd != null) v.add(cmd);
    cmd = createDefaultReadCommand(wfsContext);
    if (cmd != null) v.add(cmd);
    cmd = createDefaultExtractCommand(wfsContext);
    if (cmd != null) v.add(cmd);

    for (int i=0; nl != null && i<nl.getLength(); i++) {
      Node n                    = nl.item(i);
      String commandName        = XMLTools2.getAttribute(n, NAME);
      String commandType        = XMLTools2.getAttribute(n, TYPE);
      // A missing or empty type attribute means a GET command.
      if (commandType == null || commandType.equals("")) commandType = GET;
      Node parametersNode       = XMLTools2.getNode(n, PARAMETERS);
      Properties commandParameters
                                = XMLTools2.childNodesToProperties(parametersNode, null, null);     
      Properties parameters     = null;
      // Command parameters override the context's URL parameters because they are added second;
      // e.g. a context maxfeatures of 100 and a command maxfeatures of 10 give 10.
      if (wfsContext.getUrlParameters() == null) parameters = commandParameters;
      else {
        parameters = new Properties();
        parameters.putAll(wfsContext.getUrlParameters());
        parameters.putAll(commandParameters);
      }

      
      // Defaults go in only after merging, so they never hide a value from either source.
      addParameterDefaults(parameters);
      cmd = null;
      
      // Names are matched case-insensitively, and a name match takes precedence over the type
      // attribute; any other non-GET type becomes a POST command carrying the node's postxml text.
      if (commandName.equalsIgnoreCase("mapfile-datasource"))
        cmd = new WFSMapserverConStrCommand(parameters, parameters);
      else if (commandName.equalsIgnoreCase("read-spatial")) {
        cmd = new WFSReadSpatialCommand(parameters);
        // Only the last read-spatial command's parameters are remembered, so at most one extra
        // extract command is added after the loop.
        readSpatialParameters = parameters;
      }
      else if (commandType.equalsIgnoreCase(GET))
        cmd = new WFSGetCommand(commandName, parameters);
      else {
        String postXML = XMLTools2.getNodeValue(n, "postxml");
        cmd = new WFSPostCommand(commandName, parameters, postXML);
      }

      // The filter is taken from the command's own parameters, not the merged set, so a
      // context-level filter is not passed to setFilter here.
      if(cmd instanceof WFSGetFeatureCommand && commandParameters.getProperty(FILTER)!=null) 
        ((WFSGetFeatureCommand)cmd).setFilter(commandParameters.getProperty(FILTER));
      
      v.add(cmd);
    }
    
    // The extract command is appended after all configured commands and shares the same Properties
    // object as the read-spatial command.
    if (readSpatialParameters != null) v.add(new WFSExtractCommand(readSpatialParameters));

    Command[] commands = new Command[v.size()];
    for (int i=0; v != null && i<v.size(); i++) {
      commands[i] = (Command)v.get(i);
    }
    return commands;
  }
  
  

  public Object createContext(Node xmlConfig,
      Endpoint endpoint) throws Exception {
    return new WFSContext(xmlConfig, (WFSEndpoint)endpoint);
  }
  

  /**
   * Reads server-wide settings, each with a fallback when missing or empty: httpmethod becomes
   * "get", wfsrequestencoding "kvp", kvpbboxencoding "bbox", and charsetname null.
   */
  public Endpoint createEndpoint(Node xmlConfig) throws Exception {
    String wfsService = null;
    Node wfsServiceNode = XMLTools2.getNode(xmlConfig, SERVICE);
    if (wfsServiceNode != null) {
      wfsService = XMLTools2.getNodeValue(wfsServiceNode, ".");
      // With isexpression true, the service text is evaluated as a StringExpression and its result
      // becomes the address.
      if (StringUtil.isTrue(XMLTools2.getAttribute(wfsServiceNode, ISEXPRESSION))) {
        StringExpression expr = new StringExpression(wfsService);
        wfsService = expr.evaluate();
      }
    }

    Properties parameters = XMLTools2.childNodesToProperties(
                                XMLTools2.getNode(xmlConfig, PARAMETERS), null, null);
    Properties mapfileMetadata = XMLTools2.childNodesToProperties(
                                    XMLTools2.getNode(xmlConfig, MAPFILE_METADATA), null, null);

    String httpMethod = XMLTools2.getNodeValue(xmlConfig, HTTPMETHOD);
    if (httpMethod == null || httpMethod.equals("")) httpMethod = GET;

    String charsetName = XMLTools2.getNodeValue(xmlConfig, CHARSETNAME);
    if (charsetName == null || charsetName.equals("")) charsetName = null;
    
    String wfsRequestEncoding = XMLTools2.getNodeValue(xmlConfig, WFSREQUESTENCODING);
    if (wfsRequestEncoding == null || wfsRequestEncoding.equals("")) wfsRequestEncoding = KVP;

    String kvpBboxEncoding = XMLTools2.getNodeValue(xmlConfig, KVPBBOXENCODING);
    if (kvpBboxEncoding == null || kvpBboxEncoding.equals("")) kvpBboxEncoding = "bbox";

    WFSEndpoint endpoint = new WFSEndpoint(wfsService, mapfileMetadata, parameters, httpMethod, wfsRequestEncoding, kvpBboxEncoding,
        charsetName);
    // Debug comes from the global cbinfo.wfs.debug parameter; a WFSContext may still override it
    // with its own debug element.
    endpoint.setDebug(GlobalRessources.getInstance().getCBInfoParam().getLocalBooleanValue("cbinfo.wfs.debug"));

    endpoint.set(xmlConfig);
    
    Node auth = XMLTools2.getNode(xmlConfig, AUTHENTICATION);
    // Authentication is applied only when the element exists; the type stays at the endpoint
    // default of Basic.
    if (auth!=null) {
      endpoint.setAuthUser(XMLTools2.getNodeValue(auth, USER));
      endpoint.setAuthPassword(XMLTools2.getNodeValue(auth, PASSWORD));
    }
    
    Node useCert = XMLTools2.getNode(xmlConfig, USECERTIFICATE);
    if (useCert!=null) {
      endpoint.setUseCertificate(StringUtil.isTrue(
              XMLTools2.getNodeValue(useCert)));
    }
    
    return endpoint;
  }

  public void remove() throws Exception {
  }
  

  private void addMapfileMetadataDefaults(Properties p) {
    // Both the lowercase and the all-uppercase key are checked, so a configured WFS_VERSION also
    // suppresses the default.
    if (p.getProperty(WFS_VERSION) == null &&
        p.getProperty(WFS_VERSION.toUpperCase()) == null)
      p.setProperty(WFS_VERSION, VERSION_NUMBER);
    if (p.getProperty(WFS_REQUEST_METHOD) == null &&
        p.getProperty(WFS_REQUEST_METHOD.toUpperCase()) == null)
      p.setProperty(WFS_REQUEST_METHOD, "GET");
  }
  
  /**
   * Fills in service=WFS, request=GetFeature, version=1.0.0 and srsname from the global
   * cbinfo.data.srs, each only when neither the lowercase nor the uppercase key is present.
   */
  private void addParameterDefaults(Properties p) throws Exception{
    if (p.getProperty(SERVICE) == null &&
        p.getProperty(SERVICE.toUpperCase()) == null)
      p.setProperty(SERVICE, "WFS");
    
    if (p.getProperty(REQUEST) == null &&
        p.getProperty(REQUEST.toUpperCase()) == null)
      p.setProperty(REQUEST, GET_FEATURE);
    
    if (p.getProperty(VERSION) == null &&
        p.getProperty(VERSION.toUpperCase()) == null)
      p.setProperty(VERSION, VERSION_NUMBER);
    
    if (p.getProperty(SRSNAME) == null &&
        p.getProperty(SRSNAME.toUpperCase()) == null)
      p.setProperty(SRSNAME, GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.data.srs"));

  }
  
  private WFSMapserverConStrCommand createDefaultMapserverConStrCommand(WFSContext context) throws Exception {
    WFSMapserverConStrCommand cmd = null;
    // Starts from the context's mapfile metadata, adds wfs_typename from the URL typename, then
    // the metadata defaults; the context's URL parameters themselves go in as the second argument.
    if (context.getUrlParameters().getProperty(TYPENAME) != null) {
      Properties p = new Properties();
      p.putAll(context.getMapfileMetadata());
      p.setProperty(WFS_TYPENAME, context.getUrlParameters().getProperty(TYPENAME));
      addMapfileMetadataDefaults(p);
      cmd = new WFSMapserverConStrCommand(p, context.getUrlParameters());
    }
    return cmd;
  }
  
  private WFSGetCommand createDefaultReadCommand(WFSContext context) throws Exception {
    WFSGetCommand cmd = null;
    if (context.getUrlParameters().getProperty(TYPENAME) != null) {
      Properties p = new Properties();
      p.putAll(context.getUrlParameters());
      addParameterDefaults(p);
      
      // The default read command asks for one feature unless maxfeatures is already set.
      if (p.getProperty(MAXFEATURES) == null) p.setProperty(MAXFEATURES, "1");
      cmd = new WFSGetCommand(READ, p);
    }
    return cmd;
  }
  
  private WFSReadSpatialCommand createDefaultReadSpatialCommand(WFSContext context) throws Exception {
    WFSReadSpatialCommand cmd = null;
    if (context.getUrlParameters().getProperty(TYPENAME) != null) {
      Properties p = new Properties();
      // Unlike the other defaults, the read-spatial command gets the URL parameters without
      // addParameterDefaults.
      p.putAll(context.getUrlParameters());
      cmd = new WFSReadSpatialCommand(p);
    }
    return cmd;
  }
  
  private WFSExtractCommand createDefaultExtractCommand(WFSContext context) throws Exception {
    WFSExtractCommand cmd = null;
    if (context.getUrlParameters().getProperty(TYPENAME) != null) {
      Properties p = new Properties();
      p.putAll(context.getUrlParameters());
      addParameterDefaults(p);
      cmd = new WFSExtractCommand(p);
    }
    return cmd;
  }
}
