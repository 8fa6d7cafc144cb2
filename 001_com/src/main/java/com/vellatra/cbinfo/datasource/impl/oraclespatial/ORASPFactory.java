/*
 * Builds the Oracle Spatial datasource pieces from XML configuration: an endpoint holding login
 * settings, TNS name and MapServer processing options; a context wrapping the config node; and the
 * command array. createCommands always places five built-in commands at indexes 0 to 4
 * (mapfile-datasource, read-spatial, read, read-pk, extract). It appends the XML-defined command
 * and sql entries after them, then gives every command the same debug flag.
 */
package com.vellatra.cbinfo.datasource.impl.oraclespatial;

import com.vellatra.cbinfo.datasource.impl.database.DBEndpoint;
import com.vellatra.cbinfo.datasource.impl.database.DBFactory;
import com.vellatra.cbinfo.datasource.impl.database.command.DBCommand;
import com.vellatra.cbinfo.datasource.impl.oraclespatial.command.ORASPExtractCommand;
import com.vellatra.cbinfo.datasource.impl.oraclespatial.command.ORASPMapserverConStrCommand;
import com.vellatra.cbinfo.datasource.impl.oraclespatial.command.ORASPReadCommand;
import com.vellatra.cbinfo.datasource.impl.oraclespatial.command.ORASPReadPkCommand;
import com.vellatra.cbinfo.datasource.impl.oraclespatial.command.ORASPReadSpatialCommand;
import com.vellatra.cbinfo.datasource.interfaces.Command;
import com.vellatra.cbinfo.datasource.interfaces.Endpoint;
import com.vellatra.cbinfo.datasource.util.MapserverUtil;
import com.vellatra.cbinfo.util.XMLTools2;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ORASPFactory extends DBFactory
{

  /*----------------------------------------------------------------------*\
  |*				Constants			*|
  \*----------------------------------------------------------------------*/
  public static final String TNSNAME = "tnsname";

  /*----------------------------------------------------------------------*\
  |*				Methods				*|
  \*----------------------------------------------------------------------*/

  public Object createContext(Node xmlConfig,Endpoint endpoint) throws Exception
  {
    return new ORASPContext(xmlConfig,endpoint);
  }

  public Command[] createCommands(Node xmlConfigNode,Object context) throws Exception
  {
    ORASPContext oraContext = (ORASPContext) context;
    // The array holds the five built-ins plus one slot per command node and one per sql node; for
    // example, two command nodes and one sql node give a length of 8.
    int commandCount = 5; // no of predefined commands
    // The inherited counter is set to the number of built-in commands before getCommands and
    // getSQLCommands run.
    commandCounter = commandCount;
    NodeList cmdNL = XMLTools2.getNodeList(xmlConfigNode, "command");
    NodeList sqlNL = XMLTools2.getNodeList(xmlConfigNode, "sql");
    if ( cmdNL != null ) commandCount = commandCount +cmdNL.getLength();
    if ( sqlNL != null ) commandCount = commandCount +sqlNL.getLength();
    DBCommand c[] =  new DBCommand[commandCount];
    c[0] = new ORASPMapserverConStrCommand();
    c[1] = new ORASPReadSpatialCommand();
    c[2] = new ORASPReadCommand();
    c[3] = new ORASPReadPkCommand();
    c[4] = new ORASPExtractCommand();

    // Standard xml defined commands
    if ( cmdNL != null && cmdNL.getLength() > 0 ) getCommands(cmdNL,c);
    
    // Special xml defined table commands
    if ( sqlNL != null && sqlNL.getLength() > 0 ) getSQLCommands(sqlNL,(DBEndpoint) oraContext.getEndpoint(),c);

    // Update debugging
    boolean debug = oraContext.isDebug() | ((ORASPEndpoint) oraContext.getEndpoint()).isDebug();
    // Debug is on if either the context or the endpoint has it on; the single | evaluates both
    // sides.
    for (int i = 0; c != null && i < c.length; i++)
      c[i].setDebug(debug);
    
    return c;
  }

  // createEndpoint
  public Endpoint createEndpoint(Node xmlConfig) throws Exception
  {
    ORASPEndpoint endpoint = new ORASPEndpoint();
    // setEndpoint gets the XML first, then the Oracle-only tnsname and the MapServer options are
    // read from the same node.
    setEndpoint(endpoint,xmlConfig);
    String tnsName = XMLTools2.getNodeValue(xmlConfig,TNSNAME);
    endpoint.setMapserverProcessingOptions(MapserverUtil.getMapserverProcessingOptions(xmlConfig));
    endpoint.setTnsName(tnsName);
    return endpoint;
  }

}
