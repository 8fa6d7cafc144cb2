/*
 * Builds Oracle endpoints, their contexts and the command list for each endpoint from XML
 * configuration nodes. createEndpoint fills an ORASPEndpoint from shared and Oracle-specific
 * elements, and createContext wraps the configuration and endpoint in an ORASPContext.
 * createCommands takes that context, sizes an array, seeds it with five fixed commands, appends
 * the configured command, sql and sqltransaction entries, and applies one debug flag to every
 * command.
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

import java.util.Arrays;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ORASPFactory extends DBFactory {

	public static final String TNSNAME = "tnsname";

	public ORASPFactory() {
	}

	@Override
	public Object createContext(Node xmlConfig, Endpoint endpoint) throws Exception {
		return new ORASPContext(xmlConfig, endpoint);
	}

	/**
	 * Called when an ORACLE endpoint is to be initialized.
	 * All standard commands are included automatically.
	 */
	@Override
	public Command[] createCommands(Node xmlConfigNode, Object context) throws Exception {
		ORASPContext oraContext = (ORASPContext) context;

		// Five fixed commands fill slots 0 to 4, so commandCounter starts at 5; the trim below
		// relies on it holding the number of filled slots once the helper calls have run.
		int commandCount = 5;
		commandCounter = commandCount;

		NodeList cmdNL = XMLTools2.getNodeList(xmlConfigNode, "command");
		NodeList sqlNL = XMLTools2.getNodeList(xmlConfigNode, "sql");
		NodeList sqlTransactionNL = XMLTools2.getNodeList(xmlConfigNode, "sqltransaction");

		if (cmdNL != null) {
			commandCount += cmdNL.getLength();
		}

		if (sqlNL != null) {
			commandCount += sqlNL.getLength();
		}

		if (sqlTransactionNL != null) {
			commandCount += sqlTransactionNL.getLength();
		}

		// The array is sized for the largest case; for example, 2 command, 1 sql and 0
		// sqltransaction nodes give 5 + 2 + 1 + 0 = 8 slots.
		DBCommand[] c = new DBCommand[commandCount];

		/*
		 * Base commands
		 */
		c[0] = new ORASPMapserverConStrCommand();
		c[1] = new ORASPReadSpatialCommand();
		c[2] = new ORASPReadCommand();
		c[3] = new ORASPReadPkCommand();
		c[4] = new ORASPExtractCommand();

		if ((cmdNL != null) && (cmdNL.getLength() > 0)) {
			getCommands(cmdNL, c);
		}

		if ((sqlNL != null) && (sqlNL.getLength() > 0)) {
			getSQLCommands(sqlNL, (DBEndpoint)oraContext.getEndpoint(), c);
		}

		if ((sqlTransactionNL != null) && (sqlTransactionNL.getLength() > 0)) {
			getSQLTransactionCommands(sqlTransactionNL, (DBEndpoint)oraContext.getEndpoint(), c);
		}

		// This drops trailing slots beyond commandCounter when fewer commands were added than
		// nodes were counted, so the returned array is only as long as the count of commands.
		if (commandCounter < c.length)
			c = Arrays.copyOf(c, commandCounter);
		/*
		 * set debug
		 */
		boolean debug = oraContext.isDebug() | ((ORASPEndpoint) oraContext.getEndpoint()).isDebug();
		// Debug is on for every command when either the context or the endpoint has it set.
		for (int i = 0; (c != null) && i < c.length; i++) {
			c[i].setDebug(debug);
		}

		return c;

	}

	@Override
	public Endpoint createEndpoint(Node xmlConfig) throws Exception {
		ORASPEndpoint endpoint = new ORASPEndpoint();
		/*
		 * Set common mandatory and optional properties
		 */
		setEndpoint(endpoint, xmlConfig);
		/*
		 * Set endpoint specific mandatory and optional properties
		 */
		String tnsName = XMLTools2.getNodeValue(xmlConfig, TNSNAME);

		// tnsName is stored as read, and connect strings built from it leave out the @tns part
		// when it is null.
		endpoint.setMapserverProcessingOptions(MapserverUtil.getMapserverProcessingOptions(xmlConfig));
		endpoint.setTnsName(tnsName);

		return endpoint;
	}

}
