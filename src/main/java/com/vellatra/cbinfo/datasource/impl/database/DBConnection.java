package com.vellatra.cbinfo.datasource.impl.database;

import com.vellatra.cbinfo.datasource.impl.database.command.DBCommand;
import com.vellatra.cbinfo.datasource.impl.database.command.DBSqlCommand;
import com.vellatra.cbinfo.datasource.interfaces.Command;
import com.vellatra.cbinfo.datasource.interfaces.Connection;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.security.PermissionUtil;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.rowstorage.server.DBUtil;
import com.vellatra.jdaf.rowstorage.server.PConnection;

/**
 * This class implements the Connection interface for databases. It is using the PConnection
 * class from the JDAF library.
 */
public class DBConnection implements Connection {
    /** Connection object from JDAF library. Not created until needed. */
    private PConnection pcon = null;
    /** Endpoint that this connection belongs to. */
    private DBEndpoint endpoint = null;

    /**
     * Constructor.
     * @param endpoint Endpoint that this connection belongs to.
     */
    public DBConnection(DBEndpoint endpoint) throws Exception {
        // No database connection is opened here. pcon is created lazily by checkAndReconnect the
        // first time a command needs it.
        this.endpoint = endpoint;
    }

    /**
     * Make sure that connection is closed when object is finalized.
     */
    @Override
    protected void finalize() throws Throwable {
        // This only releases a connection the caller never closed. Finalization timing is not
        // guaranteed, so callers should still call close().
        try {
            close();
        } finally {
            super.finalize();
        }
    }

    /**
     * Close the database connection (JDAF's PConnection).
     */
    @Override
    public void close() throws Exception {
        // endpoint is cleared after the first close, so a second close does nothing except set
        // pcon to null.
        if (endpoint != null) {
            if (pcon != null && pcon.isConnected()) {
                // Pending work is committed, not rolled back, on close. A caller that wants to
                // discard changes must call rollbackTransaction first.
                try {
                    commitTransaction();
                } finally {
                    if (endpoint.isDebug()) {
                        endpoint.println("Close pconnection", pcon);
                    }
                    pcon.close();
                }
            }
            endpoint = null;
        }
        pcon = null;
    }

    /**
     * Begin transaction. Does nothing.
     */
    @Override
    public void beginTransaction() throws Exception {
    }

    /**
     * Commit open transaction.
     */
    @Override
    public void commitTransaction() throws Exception {
        // This is a no-op until a connection has been opened. That includes a connection that has
        // only run non-SQL commands.
        if (pcon != null) {
            pcon.commit();
            if (endpoint.isDebug()) {
                endpoint.println("Commit transaction", pcon);
            }
        }
    }

    /**
     * Rollback open transaction.
     */
    @Override
    public void rollbackTransaction() throws Exception {
        if (pcon != null) {
            pcon.rollback();
            if (endpoint.isDebug()) {
                endpoint.println("Rollback transaction", pcon);
            }
        }
    }

    /**
     * Execute a database operation (not an operation that returns an iterator).
     * @param command Operation to execute. Must be a {@link DBCommand}.
     * @param context Context object of the datasource (a {@link DBContext}).
     * @param input Input parameter (optional), a PCollection.
     * @return Return of operation.
     * @throws Exception if operation fails.
     */
    @Override
    public Object execute(Command command, Object context, Object input) throws Exception {
    	// Argument types are validated before the permission check. This way a wrong type is
    	// reported as such, not as a permission failure.
    	if (command == null) {
			throw new Exception("Command is null");
    	}
		if (!(command instanceof DBCommand)) {
            throw new Exception("Only DBCommand objects supported");
        }
    	if (input != null && (!(input instanceof PCollection))) {
            throw new Exception("Only PCollection objects supported");
        }
    	
	   	//	Check permission. Exception thrown if not fulfilled
	   	PermissionUtil.checkEndpointPermission(endpoint, command, context, input);

    	DBCommand dbCommand = (DBCommand)command;
    	PCollection pcol = (PCollection)input;
    	
    	//	SQL and extract commands need an open database connection
    	if (command instanceof DBSqlCommand || command.getName().equalsIgnoreCase("extract")) {
    	   	checkAndReconnect();
    	}
    	
    	return dbCommand.execute(pcon, (DBContext)context, pcol);
    }

    /**
     * Create an iterator from operation. Used if the operation returns an iterator, e.g. a
     * 		search (read) operation.
     * @param command Operation to execute. Must be a {@link DBCommand} whose name starts with "read".
     * @param context Context object of the datasource (a {@link DBContext}).
     * @param input Input parameter (optional), a PCollection.
     * @return Iterator created from operation.
     */
    @Override
    public Iterator createIterator(Command command, Object context, Object input) throws Exception {
		if (!(command instanceof DBCommand)) {
            throw new Exception("Only DBCommand objects supported");
        }
    	if (input != null && (!(input instanceof PCollection))) {
            throw new Exception("Only PCollection objects supported");
        }
        //      Make sure that this is a read command and not a write command
    	if (!command.getName().toLowerCase().startsWith("read")) {
            // The test is a case-insensitive prefix check on the name: "readAll" or "READ" passes,
            // and "update" does not.
            throw new Exception("Iterators only supported on read commands (SQL select)");
    	}

	   	//	Check permission. Exception thrown if not fulfilled
	   	PermissionUtil.checkEndpointPermission(endpoint, command, context, input);

    	DBCommand dbCommand = (DBCommand)command;
    	PCollection pcol = (PCollection)input;
    	
    	//	SQL and extract commands use the database
    	if (command instanceof DBSqlCommand || command.getName().equalsIgnoreCase("extract")) {
    	   	checkAndReconnect();
    	}
    	
        return dbCommand.createIterator(pcon, (DBContext)context, pcol);
    }

    /**
     * Get the database connect URL from PConnection.
     */
    public String getDBConnection() {
    	// These three getters require pcon to exist. Call getPConnection first, or they fail with
    	// a NullPointerException.
    	return pcon.getConnectUrl();
    }
    
    /**
     * Get database username (schema name) from PConnection.
     */
    public String getDBUser() {
    	return pcon.getSchemaName();
    }

    /**
     * Get database password from PConnection.
     */
    public String getDBPassword() {
    	return pcon.getPassword();
    }
    
    /**
     * Get the {@link PConnection} object, creating a new connection if it is not open.
     * @return The open PConnection.
     */
    public PConnection getPConnection() throws Exception {
    	// The returned object stays owned by this connection and is committed and closed by
    	// close().
    	checkAndReconnect();
    	return pcon;    	
    }
    
    /**
     * Check if the PConnection is open and create a new connection if not.
     * @throws Exception
     */
    private void checkAndReconnect() throws Exception {
    	// A connection that has been dropped is replaced using the endpoint's current credentials.
    	// Any work uncommitted on the old connection is not carried over.
    	if (pcon == null || !pcon.isConnected()) {
	        pcon = DBUtil.createConnection(endpoint.getDbType(), endpoint.getConnect(), endpoint.getUser(), endpoint.getPassword());
	        if (endpoint.isDebug()) {
	            endpoint.println("Created pconnection", pcon);
	        }
    	}
    }
}
