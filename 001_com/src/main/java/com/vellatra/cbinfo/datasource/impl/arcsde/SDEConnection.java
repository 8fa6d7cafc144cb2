/*
 * Keeps SDE login details and opens the underlying SeConnection only on demand. The constructor
 * does not connect and close sets the handle back to null, so callers run checkAndReconnect before
 * getSeConnection. execute hands commands named "mapfile-datasource" and "extract" to their own
 * execute methods. It reads all other commands through createIterator and collects their rows into
 * a RowList. SDE client exceptions on these paths are rewritten by SDEUtil.extractSDEError into
 * plain exceptions that carry the SDE error details.
 */
package com.vellatra.cbinfo.datasource.impl.arcsde;

import com.vellatra.cbinfo.datasource.impl.arcsde.command.SDECommandInterface;
import com.vellatra.cbinfo.datasource.impl.arcsde.command.SDEExtractCommand;
import com.vellatra.cbinfo.datasource.impl.arcsde.command.SDEMapserverConStrCommand;
import com.vellatra.cbinfo.datasource.interfaces.Command;
import com.vellatra.cbinfo.datasource.interfaces.Connection;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.esri.sde.sdk.client.SeConnection;
import com.esri.sde.sdk.client.SeException;

public class SDEConnection implements Connection {

	private String mapserverPlugin = null;
	/**
	 * Null until checkAndReconnect opens it, and null again after close.
	 */
	private SeConnection conn = null;
	
	private String server = null;
	private int port = 5151;
	private String database = null;
	private String user = null;
	private String password = null;
	
	public SDEConnection(String mapserverPlugin, String server, int port, String database, String username, String password) {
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

	public void beginTransaction() throws Exception {
		// do nothing at the time being
	}

	public void close() throws Exception {
		try {
			if (conn != null && !conn.isClosed()) {
				conn.close();
			}
		} catch (SeException e) {
			Exception newExp = SDEUtil.extractSDEError(e);
			throw newExp;
		} finally {
			// Cleared even when closing fails, so the next checkAndReconnect builds a fresh
			// connection.
			this.conn = null;
		}
	}
	
	public void commitTransaction() throws Exception {
		// do nothing at the time being
	}

	public Iterator createIterator(Command command, Object context, Object input) throws Exception {
		
		try {
			// The command must implement SDECommandInterface and the context must be an
			// SDEContext; the context then wraps the raw iterator using the input row.
			Iterator iter = ((SDECommandInterface)command).createIterator(this, (SDEContext)context, input);
			SDEContext sdeContext = (SDEContext)context;
			iter = sdeContext.composeIterator(iter, (Row)input);
			return iter;
		} catch (SeException e) {
			Exception newExp = SDEUtil.extractSDEError(e);
			throw newExp;
		}
	}
	
	public Object execute(Command command, Object context, Object input) throws Exception {
		try {
			if (command.getName().equalsIgnoreCase("mapfile-datasource")) {
				return ((SDEMapserverConStrCommand) command).execute(this, (SDEContext) context, input);
					
			} else if (command.getName().equalsIgnoreCase("extract")) {
				return ((SDEExtractCommand) command).execute(this, (SDEContext) context, input);
			} else {
				// Drains the iterator. The RowList is created from the metadata of the first
				// non-null row, so a query with no rows returns null rather than an empty list.
				// The iterator is closed in finally even when reading fails.
				Iterator iter = null;
				try {
					iter = this.createIterator(command, context, input);
					RowList rl = null;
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

	public void rollbackTransaction() throws Exception {
		// do nothing at the time being
	}

	/**
	 * Opens a connection when none exists or the current one reports closed; an open connection is
	 * reused as is.
	 */
	public void checkAndReconnect() throws Exception {
		try {
			if (conn == null || conn.isClosed()) {
				this.reConnect();
			}
		} catch (SeException e) {
			Exception newExp = SDEUtil.extractSDEError(e);
			throw newExp;
		}
	}
	
	public SeConnection getSeConnection() {
		return conn;
	}
	
	private void reConnect() throws Exception {
		try {
			if (conn != null && !conn.isClosed()) {
				conn.close();
			}
		} catch (Exception e) {
			// A failure while closing the old connection is only printed, so a new connection is
			// still attempted.
			System.out.println("SDE error during reConnect: '" + e + "'");
		}
		conn = new SeConnection(server, port, database, user, password);
	}

	public String getMapserverPlugin() {
		return mapserverPlugin;
	}

	public void setMapserverPlugin(String mapserverPlugin) {
		this.mapserverPlugin = mapserverPlugin;
	}

}
