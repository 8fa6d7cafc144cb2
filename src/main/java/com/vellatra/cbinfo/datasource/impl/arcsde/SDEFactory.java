/*
 * Builds the SDE datasource from XML configuration. createEndpoint reads the connection settings
 * into an SDEEndpoint. createContext wraps a context node and that endpoint into an SDEContext.
 * createCommands supplies the commands that SDEConnection runs.
 */
package com.vellatra.cbinfo.datasource.impl.arcsde;

import com.vellatra.cbinfo.datasource.impl.arcsde.command.SDEExtractCommand;
import com.vellatra.cbinfo.datasource.impl.arcsde.command.SDEMapserverConStrCommand;
import com.vellatra.cbinfo.datasource.impl.arcsde.command.SDEReadCommand;
import com.vellatra.cbinfo.datasource.impl.arcsde.command.SDEReadSpatialCommand;
import com.vellatra.cbinfo.datasource.interfaces.Command;
import com.vellatra.cbinfo.datasource.interfaces.Endpoint;
import com.vellatra.cbinfo.datasource.interfaces.XmlFactory;
import com.vellatra.cbinfo.util.XMLTools2;

import org.w3c.dom.Node;

public class SDEFactory implements XmlFactory {

	public Endpoint createEndpoint(Node xmlConfig)	throws Exception {
		String server = XMLTools2.getNodeValue(xmlConfig, "server");
		String port = XMLTools2.getNodeValue(xmlConfig, "port");
		String db = XMLTools2.getNodeValue(xmlConfig, "database");
		String dbUser = XMLTools2.getNodeValue(xmlConfig, "user");
		String dbPwd = XMLTools2.getNodeValue(xmlConfig, "pwd");
		String version = XMLTools2.getNodeValue(xmlConfig, "version");
		String mapserverPlugin = XMLTools2.getNodeValue(xmlConfig, "mapserverplugin");
		
		// Only an exactly empty version is turned into null here; SDEEndpoint later trims a
		// whitespace-only value to an empty string.
		if (version != null && version.equals("")) {
			version = null;
		}
		
		SDEEndpoint endpoint = new SDEEndpoint(mapserverPlugin, server, port, db, dbUser, dbPwd, version);
		endpoint.set(xmlConfig);
		return endpoint;
	}

	public Command[] createCommands(Node xmlConfig, Object context) throws Exception {
		// Returns the same four commands whatever the configuration or context holds.
		// SDEConnection.execute recognises commands by name, so the mapfile and extract commands
		// must report the names it checks.
		Command[] c = new Command[4];
		c[0] = new SDEMapserverConStrCommand();
		c[1] = new SDEReadSpatialCommand();
		c[2] = new SDEReadCommand();
		c[3] = new SDEExtractCommand();
		return c;
	}

	public Object createContext(Node xmlConfig, Endpoint endpoint) throws Exception {
		return new SDEContext(xmlConfig, (SDEEndpoint) endpoint);

	}

	public void remove() throws Exception {
	}
}
