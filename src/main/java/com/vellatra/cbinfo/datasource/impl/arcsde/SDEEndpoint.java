/*
 * Holds the server, port, database, credentials and optional version read from an SDE endpoint
 * configuration. Each createConnection call returns a new SDEConnection built from these values
 * that has not yet connected.
 */
package com.vellatra.cbinfo.datasource.impl.arcsde;

import com.vellatra.cbinfo.datasource.configuration.StandardEndpointContext;
import com.vellatra.cbinfo.datasource.interfaces.Connection;
import com.vellatra.cbinfo.datasource.interfaces.Endpoint;

public class SDEEndpoint extends StandardEndpointContext implements Endpoint {

	public static final String DEFAULT_VERSION = "SDE.DEFAULT";
	private String mapserverPlugin = null;
	
	private String server = null;
	private int port = -1;
	private String db = null;
	private String username = null;
	private String password = null;
	private String version = null;

	public SDEEndpoint(String mapserverPlugin, String server, String port, String db, String dbUser, String dbPwd, String version) throws Exception {
		this.mapserverPlugin = mapserverPlugin;
		this.server = server;
		this.db = db;
		// The port string is parsed here, so a missing or non-numeric port makes construction fail
		// with a NumberFormatException.
		this.port = new Integer(port);
		this.username = dbUser;
		this.password = dbPwd;
		if (version != null) {
			// Trimmed so surrounding whitespace does not end up in the owner or name that
			// SDEContext splits out; a whitespace-only value becomes an empty string.
			this.version = version.trim();
		}
	}

	public String getServer() {
		return server;
	}

	public int getPort() {
		return port;
	}
	
	public Connection createConnection() throws Exception {
		return new SDEConnection(mapserverPlugin, server, port, db, username, password);
	}

	/**
	 * Clears the login details, so connections created afterwards carry nulls for them.
	 */
	public void remove() throws Exception {
		server = null;
		db = null;
		username = null;
		password = null;
	}

	public String getDb() {
		return db;
	}

	public String getPassword() {
		return password;
	}

	public String getUsername() {
		return username;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}
}
