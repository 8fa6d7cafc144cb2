/*
 * Builds the embedded endpoint, its context and its command list from XML configuration.
 * createEndpoint finds the data directory from cbinfo.embed.dir or a default under cbinfo.home,
 * creates it, and passes each config element and the optional onreload element to the endpoint.
 * createCommands fills an array with three fixed embedded commands, then commands built from the
 * command, sql and sqltransaction elements, trims it to the filled count, and applies one debug
 * flag to all of them.
 */
package com.vellatra.cbinfo.datasource.impl.embedded;

import com.vellatra.cbinfo.datasource.impl.database.DBContext;
import com.vellatra.cbinfo.datasource.impl.database.DBEndpoint;
import com.vellatra.cbinfo.datasource.impl.database.DBFactory;
import com.vellatra.cbinfo.datasource.impl.database.command.DBCommand;
import com.vellatra.cbinfo.datasource.impl.embedded.command.EmbeddedReadSpatialCommand;
import com.vellatra.cbinfo.datasource.impl.embedded.command.EmbeddedSaveBackupCommand;
import com.vellatra.cbinfo.datasource.impl.embedded.command.EmbeddedSaveScriptCommand;
import com.vellatra.cbinfo.datasource.interfaces.Command;
import com.vellatra.cbinfo.datasource.interfaces.Endpoint;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.util.XMLTools2;

import java.io.File;

import java.util.Arrays;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EmbeddedFactory extends DBFactory
{

	/**
	 * Nothing to release at factory level; each endpoint shuts its own database down in its
	 * remove.
	 */
	@Override
	public void remove() throws Exception 
	{
	}

	@Override
	public Object createContext(Node xmlConfig, Endpoint endpoint) throws Exception
	{
		DBContext con = new EmbeddedContext(xmlConfig, endpoint);
		// The embedded context starts with no geometry column.
		con.setGeometryColumn(null);
		return con;
	}

	@Override
	public Command[] createCommands(Node xmlConfigNode, Object context) throws Exception
	{

		DBContext dbContext = (DBContext) context;
		// commandCounter starts at 3 to match the fixed commands in slots 0 to 2.
		int commandCount = 3;
		commandCounter = commandCount;
		NodeList cmdNL = XMLTools2.getNodeList(xmlConfigNode, "command"); //$NON-NLS-1$
		NodeList sqlNL = XMLTools2.getNodeList(xmlConfigNode, "sql"); //$NON-NLS-1$
		NodeList sqlTransactionNL = XMLTools2.getNodeList(xmlConfigNode, "sqltransaction"); //$NON-NLS-1$
		if (cmdNL != null)
		{
			commandCount += cmdNL.getLength();
		}

		if (sqlNL != null)
		{
			commandCount += sqlNL.getLength();
		}

		if (sqlTransactionNL != null)
		{
			commandCount += sqlTransactionNL.getLength();
		}

		// Sized for the upper bound, for example 3 fixed + 2 command + 1 sql gives 6 slots.
		DBCommand[] c = new DBCommand[commandCount];

		c[0] = new EmbeddedReadSpatialCommand();
		c[1] = new EmbeddedSaveScriptCommand();
		c[2] = new EmbeddedSaveBackupCommand();

		if (cmdNL != null && cmdNL.getLength() > 0)
		{
			this.getCommands(cmdNL, c);
		}

		if (sqlNL != null && sqlNL.getLength() > 0)
		{
			this.getSQLCommands(sqlNL, (DBEndpoint) dbContext.getEndpoint(), c);
		}

		if (sqlTransactionNL != null && sqlTransactionNL.getLength() > 0)
		{
			this.getSQLTransactionCommands(sqlTransactionNL, (DBEndpoint) dbContext.getEndpoint(), c);
		}

		// Shrinks the array to the commandCounter entries when fewer slots were filled than
		// allocated.
		if (commandCounter < c.length)
			c = Arrays.copyOf(c, commandCounter);
		// Commands run in debug mode when either the context or the endpoint has debug enabled.
		boolean debug = dbContext.isDebug() | ((DBEndpoint) dbContext.getEndpoint()).isDebug();

		for (int i = 0; c != null && i < c.length; i++)
		{
			c[i].setDebug(debug);

		}

		return c;
	}

	@Override
	public Endpoint createEndpoint(Node xmlConfig) throws Exception
	{
		EmbeddedEndpoint endpoint = new EmbeddedEndpoint();
		this.setEndpoint(endpoint, xmlConfig);
		
		// Use the configured embedded directory, or a default relative to cbinfo.home
		String embedDir = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.embed.dir"); //$NON-NLS-1$
		if (embedDir == null)
		{			
			// Example: cbinfo.home "/opt/app/bin" gives
			// "/opt/app/bin/../../data/spatialmap/embedded".
			embedDir = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.home") + "/../../data/spatialmap/embedded"; //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		// Separators are converted only for this File check; setPath receives the original string
		// with '/'.
		File embedPath = new File(embedDir.replace('/', File.separatorChar));
		embedPath.mkdirs();
		// The mkdirs result is not used; the directory's existence is what decides success.
		if (!embedPath.exists())
		{
			throw new Exception("Unable to create embedded database path '" + embedDir +"'"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		endpoint.setPath(embedDir);
		NodeList configNL = XMLTools2.getNodeList(xmlConfig, "config"); //$NON-NLS-1$
		// Each config element becomes a configuration, and addConfiguration throws if its requires
		// value exceeds the endpoint version, which aborts endpoint creation.
		for (int i = 0; i < configNL.getLength(); i++)
    {
	    Node n = configNL.item(i);
	    String version = XMLTools2.getAttribute(n, "version"); //$NON-NLS-1$
	    String requiresVersion = XMLTools2.getAttribute(n, "requires"); //$NON-NLS-1$
	    String script = XMLTools2.getNodeValue(n);	    
	    endpoint.addConfiguration(version, requiresVersion, script);
    }
		
		Node onReloadNode = XMLTools2.getNode(xmlConfig, "onreload"); //$NON-NLS-1$
		if (onReloadNode != null)
		{
			endpoint.setOnReloadScript(XMLTools2.getNodeValue(onReloadNode));
		}
		// The endpoint always connects as "sa" with an empty password.
		endpoint.setUser("sa"); //$NON-NLS-1$
		endpoint.setPassword(""); //$NON-NLS-1$
		
		return endpoint;
	}
}
