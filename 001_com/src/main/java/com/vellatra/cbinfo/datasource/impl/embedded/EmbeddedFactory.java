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

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Factory for the embedded database source. It builds the context, the command list and an
 * endpoint whose files live under a local directory.
 */
public class EmbeddedFactory extends DBFactory
{
    @Override
    public void remove() throws Exception
    {
    }
    /**
     * Create our context object.
     *
     * @param xmlConfig Xml configuration of context
     * @param endpoint Endpoint to use
     * @return the context object
     * @throws Exception if anything went wrong
     */
    @Override
	public Object createContext(Node xmlConfig, Endpoint endpoint) throws Exception
    {
        // The geometry column on this context stays null. The spatial read uses the table geometry
        // column from the context instead.
        DBContext con = new EmbeddedContext(xmlConfig, endpoint);

		con.setGeometryColumn(null);
		
		return con;
	}

    /**
     * Create a list of commands.
     *
     * <p>Commands found in the configuration are added to the list
     *
     * @param xmlConfigNode Xml configuration of the context described in
     * context.xml
     * @param context The context instance in which the commands are used
     * @return New list of commands
     * @throws Exception if anything went wrong
     */
	@Override
	public Command[] createCommands(Node xmlConfigNode, Object context) throws Exception
    {
		DBContext dbContext = (DBContext) context;
        // Three fixed commands always come first, at indexes 0 to 2, and configured command and
        // sql entries are counted on top. Example: 2 command and 4 sql nodes give an array of 9.
        int commandCount = 3;
        commandCounter = commandCount;

		// Get a list of all the non-sql commands
        NodeList cmdNL = XMLTools2.getNodeList(xmlConfigNode, "command");
        NodeList sqlNL = XMLTools2.getNodeList(xmlConfigNode, "sql");

        if(cmdNL != null) {
            commandCount += cmdNL.getLength();
        }

		if(sqlNL != null) {
            commandCount += sqlNL.getLength();
        }

		// Add the default spatial command
        DBCommand[] c = new DBCommand[commandCount];

        c[0] = new EmbeddedReadSpatialCommand();
        c[1] = new EmbeddedSaveScriptCommand();
        c[2] = new EmbeddedSaveBackupCommand();

		// Add extra commands if there are any
		if(cmdNL != null && cmdNL.getLength() > 0)
            getCommands(cmdNL, c);

		// Add commands from the sql
		if(sqlNL != null && sqlNL.getLength() > 0)
			getSQLCommands(sqlNL, (DBEndpoint) dbContext.getEndpoint(), c);

		// Set our _DEBUG state
		boolean debug = dbContext.isDebug() | ((DBEndpoint) dbContext.getEndpoint()).isDebug();

		// Debug is on when either the context or its endpoint has it on.
		for(int i = 0; c != null && i < c.length; i++) {
			c[i].setDebug(debug);
		}

		return c;
	}

	/**
	 * Create a new endpoint matching the configuration file
     * @param xmlConfig
	 */
	@Override
	public Endpoint createEndpoint(Node xmlConfig) throws Exception
    {
		EmbeddedEndpoint e = new EmbeddedEndpoint();

		setEndpoint(e, xmlConfig); // Generic init

		// Get the location of the embedded database
        String embedDir = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.embed.dir");

		// Without cbinfo.embed.dir, the database goes to data/spatialmap/embedded two levels above
		// cbinfo.home.
		if(embedDir == null) {
            embedDir = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.home") + "/../../data/spatialmap/embedded";
        }

		// Create the directory if it does not exists
		File embedPath = new File(embedDir.replace('/', File.separatorChar));

		// mkdirs returns false when the directory already exists, so success is judged by exists()
		// below instead.
		embedPath.mkdirs();

		if(!embedPath.exists()) {
			throw new Exception("Unable to create embedded database path '" + embedDir + "'");
        }

		// The path is kept with forward slashes as configured; only the File uses the platform
		// separator.
		e.setPath(embedDir);

		// Get database version and full install script
		NodeList configNL = XMLTools2.getNodeList(xmlConfig, "config");

		// Every config element is registered in document order, with its version, the version it
		// requires and its script text.
		for(int i = 0; i < configNL.getLength(); i++) {
			Node n = configNL.item(i);

			String version = XMLTools2.getAttribute(n, "version");
			String requiresVersion = XMLTools2.getAttribute(n, "requires");
			String script = XMLTools2.getNodeValue(n);

			e.addConfiguration(version, requiresVersion, script);
        }

		// Get the script to run when endpoint is reloaded
		Node onReloadNode = XMLTools2.getNode(xmlConfig, "onreload");

		// The reload script is optional.
		if(onReloadNode != null) {
			e.setOnReloadScript(XMLTools2.getNodeValue(onReloadNode));
        }

		// Login to database
		e.setUser("sa");
        e.setPassword("");

		return e;
	}
}
