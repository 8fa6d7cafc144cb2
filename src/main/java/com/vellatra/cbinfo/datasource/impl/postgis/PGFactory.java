/*
 * Builds the command set and the endpoint for a PostgreSQL datasource from its XML configuration.
 * createCommands puts five built-in PostGIS commands in slots 0–4 and lets the inherited helpers
 * fill further slots from the "command", "sql" and "sqltransaction" nodes. It then trims the array
 * and gives one debug flag to all commands. createEndpoint returns a PGEndpoint configured from
 * the XML node, including its Mapserver processing options.
 */
package com.vellatra.cbinfo.datasource.impl.postgis;

import com.vellatra.cbinfo.datasource.impl.database.DBContext;
import com.vellatra.cbinfo.datasource.impl.database.DBEndpoint;
import com.vellatra.cbinfo.datasource.impl.database.DBFactory;
import com.vellatra.cbinfo.datasource.impl.database.command.DBCommand;
import com.vellatra.cbinfo.datasource.impl.postgis.command.PGExtractCommand;
import com.vellatra.cbinfo.datasource.impl.postgis.command.PGMapserverConStrCommand;
import com.vellatra.cbinfo.datasource.impl.postgis.command.PGReadCommand;
import com.vellatra.cbinfo.datasource.impl.postgis.command.PGReadPkCommand;
import com.vellatra.cbinfo.datasource.impl.postgis.command.PGReadSpatialCommand;
import com.vellatra.cbinfo.datasource.interfaces.Command;
import com.vellatra.cbinfo.datasource.interfaces.Endpoint;
import com.vellatra.cbinfo.datasource.util.MapserverUtil;
import com.vellatra.cbinfo.util.XMLTools2;

import java.util.Arrays;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PGFactory extends DBFactory {

	public Command[] createCommands(Node xmlConfigNode, Object context) throws Exception{

		DBContext dbContext = (DBContext)context;

		// commandCounter starts at 5, the slots the built-ins take. For example, two "command"
		// nodes, one "sql" node and no "sqltransaction" nodes size the array to 8. After the
		// helpers run, the array is cut to commandCounter entries if that is smaller.
		int commandCount = 5;
		commandCounter = commandCount;
		NodeList cmdNL = XMLTools2.getNodeList(xmlConfigNode, "command");
		NodeList sqlNL = XMLTools2.getNodeList(xmlConfigNode, "sql"); 
		NodeList sqlTransactionNL = XMLTools2.getNodeList(xmlConfigNode, "sqltransaction"); 
		if(cmdNL != null)
			commandCount += cmdNL.getLength();
		if(sqlNL != null)
			commandCount += sqlNL.getLength();
		if(sqlTransactionNL != null)
			commandCount += sqlTransactionNL.getLength();
		// Sized for every configured node; slots left unfilled are cut off before the debug loop.
		DBCommand[] c = new DBCommand[commandCount];
		c[0] = new PGMapserverConStrCommand();
		c[1] = new PGReadSpatialCommand();
		c[2] = new PGReadCommand();
		c[3] = new PGReadPkCommand();
		c[4] = new PGExtractCommand();
		if(cmdNL != null  && cmdNL.getLength() > 0)
			getCommands(cmdNL, c);
		if(sqlNL != null  && sqlNL.getLength() > 0)
			getSQLCommands(sqlNL, (DBEndpoint)dbContext.getEndpoint(), c); 
		if(sqlTransactionNL != null  && sqlTransactionNL.getLength() > 0)
			getSQLTransactionCommands(sqlTransactionNL, (DBEndpoint)dbContext.getEndpoint(), c); 
		
		if (commandCounter < c.length)
			c = Arrays.copyOf(c, commandCounter);
		// The non-short-circuit | evaluates both flags; debug is on for every command when either
		// the context or its endpoint asks for it.
		boolean debug = dbContext.isDebug() | ((DBEndpoint)dbContext.getEndpoint()).isDebug();
		for (int i = 0; c != null && i < c.length; i++) {
			c[i].setDebug(debug); 
		}

		return c;
	}

	public Endpoint createEndpoint(Node xmlConfig) throws Exception {
		PGEndpoint endpoint = new PGEndpoint();
		// setEndpoint configures the new endpoint from the XML node, and the Mapserver processing
		// options are then read from that same node and stored on it.
		setEndpoint(endpoint, xmlConfig);
		endpoint.setMapserverProcessingOptions(MapserverUtil.getMapserverProcessingOptions(xmlConfig)); 
		return endpoint;
	}



}
