/*
 * Builds the PostgreSQL endpoint and its command set from XML config. createEndpoint makes a
 * PGEndpoint, applies the shared database endpoint settings and attaches MapServer processing
 * options read from the same node. createCommands sizes one array for five built-in commands plus
 * one slot per "command" and per "sql" child node. It fills the built-ins first, hands the array
 * to the inherited helpers for the configured commands, then gives every slot the same debug flag.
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

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PGFactory extends DBFactory {

    public Command[] createCommands(Node xmlConfigNode, Object context) throws Exception {
        DBContext dbContext = (DBContext) context;
        // The inherited commandCounter is set to the five built-in slots before the helpers below
        // run. For two command nodes and one sql node the array gets 5 + 2 + 1 = 8 slots.
        int commandCount = 5;
        commandCounter = commandCount;

        NodeList cmdNL = XMLTools2.getNodeList(xmlConfigNode, "command");
        NodeList sqlNL = XMLTools2.getNodeList(xmlConfigNode, "sql");
        if (cmdNL != null) {
            commandCount = commandCount + cmdNL.getLength();
        }
        if (sqlNL != null) {
            commandCount = commandCount + sqlNL.getLength();
        }

        DBCommand[] c = new DBCommand[commandCount];

//		add the default commands		
        c[0] = new PGMapserverConStrCommand();
        c[1] = new PGReadSpatialCommand();
        c[2] = new PGReadCommand();
        c[3] = new PGReadPkCommand();
        c[4] = new PGExtractCommand();

//		add user commands
        if (cmdNL != null && cmdNL.getLength() > 0) {
            getCommands(cmdNL, c);
        }

//		add sql commands
        if (sqlNL != null && sqlNL.getLength() > 0) {
            getSQLCommands(sqlNL, (DBEndpoint) dbContext.getEndpoint(), c);
        }

        // Debug is on when either the context or its endpoint asks for it; the non-short-circuit |
        // evaluates both sides.
        boolean debug = dbContext.isDebug() | ((DBEndpoint) dbContext.getEndpoint()).isDebug();
        //set debug for all commands
        for (int i = 0; (c != null) && (i < c.length); i++) {
            c[i].setDebug(debug);
        }

        return c;
    }

    public Endpoint createEndpoint(Node xmlConfig) throws Exception {

        PGEndpoint endpoint = new PGEndpoint();
        // Shared database settings are applied before the MapServer options are read from the same
        // node.
        setEndpoint(endpoint, xmlConfig);
        endpoint.setMapserverProcessingOptions(MapserverUtil.getMapserverProcessingOptions(xmlConfig));
        return endpoint;
    }
}
