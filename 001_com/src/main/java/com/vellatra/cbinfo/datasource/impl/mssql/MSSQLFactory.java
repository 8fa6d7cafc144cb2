/*
 * Builds SQL Server endpoints, contexts and command arrays from XML configuration nodes.
 * createEndpoint creates an MSSQLEndpoint, fills it through setEndpoint (the base settings plus
 * the odbcdsn value) and attaches mapserver processing options. createContext wraps the node in an
 * MSSQLContext. createCommands puts four built-in commands in the first slots, adds commands from
 * the "command" and "sql" child elements after them, and then gives every command the same debug
 * flag.
 */
package com.vellatra.cbinfo.datasource.impl.mssql;

import com.vellatra.cbinfo.datasource.impl.database.DBContext;
import com.vellatra.cbinfo.datasource.impl.database.DBEndpoint;
import com.vellatra.cbinfo.datasource.impl.database.DBFactory;
import com.vellatra.cbinfo.datasource.impl.database.command.DBCommand;
import com.vellatra.cbinfo.datasource.impl.mssql.command.MSSQLExtractCommand;
import com.vellatra.cbinfo.datasource.impl.mssql.command.MSSQLMapserverConStrCommand;
import com.vellatra.cbinfo.datasource.impl.mssql.command.MSSQLReadCommand;
import com.vellatra.cbinfo.datasource.impl.mssql.command.MSSQLReadSpatialCommand;
import com.vellatra.cbinfo.datasource.interfaces.Command;
import com.vellatra.cbinfo.datasource.interfaces.Endpoint;
import com.vellatra.cbinfo.datasource.util.MapserverUtil;
import com.vellatra.cbinfo.util.XMLTools2;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MSSQLFactory extends DBFactory {
  public static final String ODBCDSN = "odbcdsn";
  
  /**
   * @see com.vellatra.cbinfo.datasource.interfaces.Factory#setEndpoint(com.vellatra.cbinfo.datasource.interfaces.Endpoint, org.w3c.dom.Node)
   */
  @Override
  public void setEndpoint(DBEndpoint endpoint, Node xmlConfig) throws Exception {
    // The base endpoint settings are applied first, and then the text of the odbcdsn element is
    // stored on the endpoint.
    super.setEndpoint(endpoint, xmlConfig);
    String odbcDsn = XMLTools2.getNodeValue(xmlConfig, ODBCDSN);
    // The cast requires the endpoint to be an MSSQLEndpoint, which createEndpoint guarantees.
    MSSQLEndpoint sqlEndpoint = (MSSQLEndpoint) endpoint;
    sqlEndpoint.setOdbcDsn(odbcDsn);
  }

  /**
   * @see com.vellatra.cbinfo.datasource.interfaces.Factory#createContext(org.w3c.dom.Node, com.vellatra.cbinfo.datasource.interfaces.Endpoint)
   */
  @Override
  public Object createContext(Node xmlConfig, Endpoint endpoint) throws Exception {
    return new MSSQLContext(xmlConfig, endpoint);
  }
  
  /**
   * @see com.vellatra.cbinfo.datasource.interfaces.Factory#createCommands(org.w3c.dom.Node, java.lang.Object)
   */
  @Override
  public Command[] createCommands(Node xmlConfigNode, Object context) throws Exception {
  // Add the following commands
    // ReadSpatialCommand, ReadCommand, MapserverConStrCommand, ExtractCommand

    int commandCount = 4;
		DBContext dbContext = (DBContext) context;
    // The inherited commandCounter is set to the number of built-in commands before the configured
    // commands are added.
    this.commandCounter = commandCount;
    NodeList cmdNL = XMLTools2.getNodeList(xmlConfigNode, "command");
    NodeList sqlNL = XMLTools2.getNodeList(xmlConfigNode, "sql");    

    if (cmdNL != null)
      commandCount += cmdNL.getLength();

    if (sqlNL != null)
      commandCount += sqlNL.getLength();

    // The size is 4 plus the number of command and sql elements; for example, 2 command elements
    // and 1 sql element give 7 slots, with indices 0 to 3 holding the built-ins.
    DBCommand[] c = new DBCommand[commandCount];
    c[0] = new MSSQLReadSpatialCommand(); 
    c[1] = new MSSQLReadCommand();
    c[2] = new MSSQLMapserverConStrCommand();
    c[3] = new MSSQLExtractCommand();

    if (cmdNL != null && cmdNL.getLength() > 0)
      getCommands(cmdNL, c);

    if (sqlNL != null && sqlNL.getLength() > 0) {
      getSQLCommands(sqlNL, (DBEndpoint) dbContext.getEndpoint(), c);
    }
    
    // Debug is on if either the context or the endpoint enables it; the non-short-circuit |
    // evaluates both sides.
    boolean debug = dbContext.isDebug() | ((DBEndpoint) dbContext.getEndpoint()).isDebug();
    for (int i=0; c != null && i<c.length; i++)
      c[i].setDebug(debug);
    
    return c;
  }
  

  /**
   * @see com.vellatra.cbinfo.datasource.interfaces.Factory#createEndpoint(org.w3c.dom.Node)
   */
  @Override
  public Endpoint createEndpoint(Node xmlConfig) throws Exception {
    // The endpoint is created as an MSSQLEndpoint so that the cast in setEndpoint succeeds.
    DBEndpoint endpoint = new MSSQLEndpoint();
    setEndpoint(endpoint, xmlConfig);
    endpoint.setMapserverProcessingOptions(MapserverUtil.getMapserverProcessingOptions(xmlConfig));
    return endpoint;
  }

}
