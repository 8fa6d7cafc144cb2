/*
 * Holds an ArcSDE SeConnection and runs commands against it. The connection starts as null and is
 * opened only by checkAndReconnect, which callers must invoke before getSeConnection returns a
 * usable connection. execute sends the "mapfile-datasource" and "extract" commands to their own
 * execute methods. Every other command is run through createIterator and collected into a RowList.
 * SeExceptions are converted by SDEUtil.extractSDEError before being rethrown, and the transaction
 * methods do nothing.
 */
package com.vellatra.cbinfo.datasource.impl.arcsde;

import com.vellatra.cbinfo.datasource.impl.arcsde.command.SDECommandInterface;
import com.vellatra.cbinfo.datasource.impl.arcsde.command.SDEExtractCommand;
import com.vellatra.cbinfo.datasource.impl.arcsde.command.SDEMapserverConStrCommand;
import com.vellatra.cbinfo.datasource.interfaces.Command;
import com.vellatra.cbinfo.datasource.interfaces.Connection;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.esri.sde.sdk.client.SeConnection;
import com.esri.sde.sdk.client.SeException;

public class SDEConnection implements Connection {

    private String mapserverPlugin = null;
    private SeConnection conn = null;
    private String server = null;
    /**
     * The only constructor always assigns port, so this initial value never survives construction.
     */
    private int port = 5151;
    private String database = null;
    private String user = null;
    private String password = null;

    public SDEConnection(String mapserverPlugin, String server, int port,
	    String database, String username, String password) {
	this.mapserverPlugin = mapserverPlugin;
	this.server = server;
	this.port = port;
	this.database = database;
	this.user = username;
	this.password = password;
    }

    public String getServer() {
	return server;
    }

    public String getDatabase() {
	return database;
    }

    public int getPort() {
	return port;
    }

    public String getUsername() {
	return user;
    }

    public String getPassword() {
	return password;
    }

    /**
     * Do nothing.
     * 
     */
    public void beginTransaction() throws Exception {

    }

    /**
     * The finally block clears conn even when close fails, so the next checkAndReconnect always
     * opens a new connection.
     */
    public void close() throws Exception {
	try {
	    if (conn != null && !conn.isClosed()) {
		conn.close();
	    }
	} catch (SeException e) {
	    Exception newExp = SDEUtil.extractSDEError(e);
	    throw newExp;
	} finally {
	    conn = null;
	}
    }

    /**
     * Do nothing.
     * 
     */
    public void commitTransaction() throws Exception {

    }

    /**
     * The command must implement SDECommandInterface and the input must be a Row, because its
     * iterator is passed through the context's composeIterator.
     */
    public Iterator createIterator(Command command, Object context, Object input)
	    throws Exception {
	try {
	    Iterator iter = ((SDECommandInterface) command).createIterator(
		    this, (SDEContext) context, input);
	    SDEContext sdeContext = (SDEContext) context;
	    iter = sdeContext.composeIterator(iter, (Row) input);
	    return iter;
	} catch (SeException e) {
	    Exception newExp = SDEUtil.extractSDEError(e);
	    throw newExp;
	}
    }

    public Object execute(Command command, Object context, Object input)
	    throws Exception {
	try {
	    // Command names are compared ignoring case, so "Extract" also takes the extract branch.
	    if (command.getName().equalsIgnoreCase("mapfile-datasource")) {
		return ((SDEMapserverConStrCommand) command).execute(this,
			(SDEContext) context, input);
	    } else if (command.getName().equalsIgnoreCase("extract")) {
		return ((SDEExtractCommand) command).execute(this,
			(SDEContext) context, input);
	    } else {
		Iterator iter = null;
		try {
		    iter = this.createIterator(command, context, input);
		    RowList rl = null;
		    // The RowList is created from the metadata of the first non-null row, and null rows
		    // are skipped. If no row arrives, execute returns null rather than an empty list.
		    while (iter != null && iter.hasNext()) {
			Row r = (Row) iter.next();
			if (r != null && rl == null) {
			    rl = r.getMetadata().createRowList();
			}
			if (rl != null) {
			    rl.add(r);
			}
		    }
		    return rl;
		} finally {
		    // The iterator is closed in the finally block even when reading throws, which releases
		    // its query.
		    if (iter != null) {
			iter.close();
			iter = null;
		    }
		}
	    }
	} catch (SeException e) {
	    Exception newExp = SDEUtil.extractSDEError(e);
	    throw newExp;
	}
    }

    /**
     * Do nothing.
     * 
     */
    public void rollbackTransaction() throws Exception {

    }

    public void checkAndReconnect() throws Exception {
	try {
	    // An open connection is reused; a new one is made only if there is none or it has been
	    // closed.
	    if (conn == null || conn.isClosed()) {
		reConnect();
	    }
	} catch (SeException e) {
	    Exception newExp = SDEUtil.extractSDEError(e);
	    throw newExp;
	}
    }

    public SeConnection getSeConnection() {
	return conn;
    }

    /**
     * Errors while closing the old connection are printed and ignored, so they can't stop the new
     * connection from being opened. The time taken to connect is recorded under
     * stat.arcsde.connect.
     */
    private void reConnect() throws Exception {
	try {
	    if (conn != null && !conn.isClosed()) {
		conn.close();
	    }
	} catch (Exception e) {
	    System.out.println("SDE error during reConnect: '" + e + "'");
	}
	long start = System.currentTimeMillis();
	conn = new SeConnection(server, port, database, user, password);
	double elapsed = (System.currentTimeMillis() - start) / 1000.0;
	GlobalRessources.getInstance().updateStat("stat.arcsde.connect",
		elapsed);
    }

    public String getMapserverPlugin() {
	return mapserverPlugin;
    }

    public void setMapserverPlugin(String mapserverPlugin) {
	this.mapserverPlugin = mapserverPlugin;
    }
}
