/*
 * Builds SQL Server endpoints, contexts and command sets from XML configuration. createEndpoint
 * makes an MSSQLEndpoint and fills it through setEndpoint, which adds the odbcdsn value to the
 * base settings; it then attaches Mapserver processing options. createCommands puts four built-in
 * commands first, then adds commands from command, sql and sqltransaction nodes. Finally it trims
 * the array and gives every command the same debug flag.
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

import java.util.Arrays;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MSSQLFactory extends DBFactory {

	public static final String ODBCDSN = "odbcdsn";

    public void setEndpoint(DBEndpoint endpoint, Node xmlConfig) throws Exception {
       	super.setEndpoint(endpoint, xmlConfig);
        String odbcDsn = XMLTools2.getNodeValue(xmlConfig, ODBCDSN);
        // Because of this cast, the override accepts only MSSQLEndpoint instances; any other
        // DBEndpoint throws a ClassCastException.
        MSSQLEndpoint sqlEndpoint = (MSSQLEndpoint)endpoint;
        sqlEndpoint.setOdbcDsn(odbcDsn);
    }

    public Object createContext(Node xmlConfig, Endpoint endpoint) throws Exception{
        return new MSSQLContext(xmlConfig, endpoint);
    }
    
    public Command[] createCommands(Node xmlConfigNode, Object context) throws Exception{
    	DBContext dbContext = (DBContext)context;

    	int commandCount = 4; // read-spatial, read, mapserver connect string, extract
    	
        // commandCounter starts at the four built-in slots before the helpers below run. The array
        // is sized as 4 plus all command, sql and sqltransaction nodes, so 2, 1 and 0 nodes give
        // length 7.
        commandCounter = commandCount;
        NodeList cmdNL = XMLTools2.getNodeList(xmlConfigNode, "command"); 
        NodeList sqlNL = XMLTools2.getNodeList(xmlConfigNode, "sql");
        NodeList sqlTransactionNL = XMLTools2.getNodeList(xmlConfigNode, "sqltransaction");
        if(cmdNL != null){
        	commandCount += cmdNL.getLength();
        }
        if(sqlNL != null){
        	commandCount += sqlNL.getLength();
        }
        if(sqlTransactionNL != null){
        	commandCount += sqlTransactionNL.getLength();
        }
        DBCommand[] c = new DBCommand[commandCount];
    
        // 0: read-spatial, 1: read, 2: mapserver connect string, 3: extract
        c[0] = new MSSQLReadSpatialCommand();
        c[1] = new MSSQLReadCommand();
        c[2] = new MSSQLMapserverConStrCommand();
        c[3] = new MSSQLExtractCommand();
        
        if(cmdNL != null && cmdNL.getLength() > 0) {
        	getCommands(cmdNL, (Command[])c);
        }
        if(sqlNL != null && sqlNL.getLength() > 0){
        	// The sql and sqltransaction helpers receive the context's endpoint cast to
        	// DBEndpoint, while declared command nodes get no endpoint.
        	getSQLCommands(sqlNL, (DBEndpoint)dbContext.getEndpoint(), (Command[])c);
        }
        if(sqlTransactionNL != null && sqlTransactionNL.getLength() > 0){
        	getSQLTransactionCommands(sqlTransactionNL, (DBEndpoint)dbContext.getEndpoint(), (Command[])c);
        }
        // If commandCounter ends below the array length, the array is cut to commandCounter
        // entries, which drops the slots past it.
        if (commandCounter < c.length)
            c = Arrays.copyOf(c, commandCounter);
        // The non-short-circuit | evaluates both flags; debug is on when either the context or the
        // endpoint enables it.
        boolean debug = dbContext.isDebug() | ((DBEndpoint)dbContext.getEndpoint()).isDebug();
        for(int i = 0; c != null && i < c.length; i++) {
        	c[i].setDebug(debug);
        }
        
        return c;
    }

	public Endpoint createEndpoint(Node xmlConfig) throws Exception{
		DBEndpoint endpoint = new MSSQLEndpoint();
		// This call resolves to this class's override, so the odbcdsn value is read along with the
		// base settings.
		setEndpoint(endpoint, xmlConfig);
		endpoint.setMapserverProcessingOptions(MapserverUtil.getMapserverProcessingOptions(xmlConfig));
		return endpoint;
	}
}
