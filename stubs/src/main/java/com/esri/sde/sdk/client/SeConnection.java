package com.esri.sde.sdk.client;

/**
 * Stand-in for the connection of the ArcSDE client (com.esri.sde.sdk.client): an in-process
 * replacement of an ArcSDE server, which can't be had. The server, instance (or port) and
 * database name the store the connection works on (see SeStore); nothing goes over the network,
 * and the user is the owner of the tables the connection creates. The replacement does not
 * authenticate, so the password is not checked.
 * <p>
 * Every change is seen at once by all connections to the same store; commitTransaction (and
 * close) writes the store to the directory the system property sde.store.dir names, if it is
 * set.
 */
public class SeConnection {

	private SeStore store;
	private String user;
	private boolean closed = false;

	public SeConnection(String server, int port, String database, String user, String password) throws SeException {
		this(server, String.valueOf(port), database, user, password);
	}

	public SeConnection(String server, String instance, String database, String user, String password) throws SeException {
		if (server == null || server.equals("")) {
			throw new SeException(SeError.BAD_CALL, "No server given", "A connection needs a server name");
		}
		if (user == null || user.equals("")) {
			throw new SeException(SeError.BAD_CALL, "No user given", "A connection needs a user name");
		}
		this.store = SeStore.open(server, instance, database);
		this.user = user;
	}

	public String getUser() {
		return user;
	}

	public boolean isClosed() {
		return closed;
	}

	/**
	 * Writes the store when it has changed; later calls on the connection fail.
	 */
	public void close() throws SeException {
		if (!closed) {
			closed = true;
			store.save();
		}
	}

	/**
	 * The changes are already in the store; this writes it to the store directory, if one is set.
	 */
	public void commitTransaction() throws SeException {
		store().save();
	}

	/**
	 * The versions the where clause selects, on the columns name, owner and state_id; an empty
	 * array when none match.
	 */
	public SeVersion[] getVersionList(String where) throws SeException {
		return store().versions(where);
	}

	/** The store, while the connection is open. */
	SeStore store() throws SeException {
		if (closed) {
			throw new SeException(SeError.CLOSED, "The connection is closed", "A closed connection can't be used");
		}
		return store;
	}
}
