/*
 * Gives one caller a database session on a DBEndpoint. The PConnection is not opened in the
 * constructor. checkAndReconnect creates it from the endpoint's type, connect string, user and
 * password when a SQL command needs it, or, for iterators, an extract command. execute and
 * createIterator check the argument types, make sure the connection is alive, then pass the
 * PConnection, the DBContext and the PCollection input to the DBCommand. Commit and rollback act
 * on whatever PConnection exists, and close commits before closing it and detaches the endpoint.
 */
package com.vellatra.cbinfo.datasource.impl.database;

import com.vellatra.cbinfo.datasource.impl.database.command.DBCommand;
import com.vellatra.cbinfo.datasource.impl.database.command.DBSqlCommand;
import com.vellatra.cbinfo.datasource.interfaces.Command;
import com.vellatra.cbinfo.datasource.interfaces.Connection;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.rowstorage.server.DBUtil;
import com.vellatra.jdaf.rowstorage.server.PConnection;

/**
 * Instances of this class is not thread-safe !!!
 * 
 */
public class DBConnection implements Connection {

	/**
	 * Null until the first command that calls checkAndReconnect, and null again after close.
	 */
	private PConnection pcon = null;
	private DBEndpoint endpoint = null;

	//
	// Public methods
	//
	public DBConnection(DBEndpoint endpoint) throws Exception {
		super();
		this.endpoint = endpoint;
	}

	protected void finalize() throws Throwable {
		try {
			close();
		} finally {
			super.finalize();
		}
	}

	/**
	 * The commit sits in a try so the PConnection is closed even when the commit throws, and the
	 * commit error still reaches the caller. Clearing endpoint makes a second call, such as the
	 * one from finalize after an explicit close, skip straight to nulling pcon.
	 */
	public void close() throws Exception {
		if (endpoint != null) {	
            if (pcon != null && pcon.isConnected() == true) {
				try {
					pcon.commit();
				} finally {
					if (endpoint.isDebug() == true) {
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
	 * Does nothing; work is grouped only by commitTransaction, rollbackTransaction and the commit
	 * in close.
	 */
	public void beginTransaction() throws Exception {
	}

	public void commitTransaction() throws Exception {
		if (pcon != null) {
			pcon.commit();
		}
	}

	public void rollbackTransaction() throws Exception {
		if (pcon != null) {
			pcon.rollback();
		}
	}

	public Object execute(Command command, Object context, Object input) throws Exception {
		if (!(command instanceof DBCommand)) {
			throw new Exception("Only DBCommand objects supported");
		}
		if (input != null && !(input instanceof PCollection)) {
			throw new Exception("Only PCollection objects supported");
		}
		DBCommand dbCommand = (DBCommand) command;
		PCollection pcol = (PCollection) input;

		if (command instanceof DBSqlCommand) {
			// check if PConnection is still alive
			checkAndReconnect();
		}
		// Commands that are not DBSqlCommand get pcon as it is, which is null if no SQL command
		// has yet run on this connection.
		return dbCommand.execute(pcon, (DBContext) context, pcol);
	}

	public Iterator createIterator(Command command, Object context, Object input) throws Exception {
		if (!(command instanceof DBCommand)) {
			throw new Exception("Only DBCommand objects supported");
		}
		if (input != null && !(input instanceof PCollection)) {
			throw new Exception("Only PCollection objects supported");
		}
		if (command.equals("read") || command.equals("read-pk") || command.equals("read-spatial")) {
			throw new Exception("Iterators only supported on read commands (SQL select)");
		}
		DBCommand dbCommand = (DBCommand) command;
		PCollection pcol = (PCollection) input;        

        if (command instanceof DBSqlCommand 
                || command.getName().equalsIgnoreCase("extract") ) {  // Extract also needs a database connection
            // check if PConnection is still alive
            checkAndReconnect();
        }
        
		return dbCommand.createIterator(pcon, (DBContext) context, pcol);
	}

	//
	// Property methods not from interface
	//
    public String getDBConnection() {
        return pcon.getConnectUrl();
    }
    
    public String getDBUser() {
        return pcon.getSchemaName();
    }
    
    public String getDBPassword() {
        return pcon.getPassword();
    }
    
	public PConnection getPConnection() {
		return pcon;
	}
    
    private void checkAndReconnect() throws Exception {        
        if (pcon == null || pcon.isConnected() == false) {
            // Recreate PConnection
            this.pcon = DBUtil.createConnection(endpoint.getDbType(), endpoint.getConnect(), endpoint.getUser(), endpoint.getPassword());
            if (endpoint.isDebug() == true) {
                endpoint.println("Created pconnection", pcon);
            }
        }         
    }
}
