/*
 * Holds the settings of one database source: connect string, ODBC name, user, password, database
 * type, spatial reference id, bind-expression flag and table defaults. DBFactory.setEndpoint fills
 * them in, and DBContext and DBConnection read them. createConnection hands out a new DBConnection
 * bound to this endpoint. remove marks the endpoint dead and clears the credentials so that no
 * further connections are created. Both of these methods are synchronized on the endpoint.
 */
package com.vellatra.cbinfo.datasource.impl.database;

import com.vellatra.cbinfo.datasource.configuration.StandardEndpointContext;
import com.vellatra.cbinfo.datasource.interfaces.Connection;
import com.vellatra.cbinfo.datasource.interfaces.Endpoint;
import com.vellatra.cbinfo.datasource.util.MapserverUtil;
import com.vellatra.jdaf.log.server.JdafLogger;
import com.vellatra.jdaf.rowstorage.server.PConnection;

import java.util.Properties;
import java.util.Vector;

public class DBEndpoint extends StandardEndpointContext implements Endpoint {

    private final static JdafLogger logger = new JdafLogger(DBEndpoint.class);

	//
	// Local fields from XML-file
	//
	private boolean isRemoved = false;
    private String dbConnect = null;
    private String odbcDsn = null;  // Name of ODBC DSN
    private String dbUser = null;
    private String dbPwd = null;
    private String dbType = null;
    /**
     * Stays -1 until DBFactory.setEndpoint stores the value from the XML or the global default.
     */
    private int srid = -1;
    private String tableGeoColumnDefault = null;
    private String tablePkColumnDefault = null;
    private String tableSchemaDefault = null;
    private boolean useBindExpr = false;
    private Vector mapserverProcessingOptions = null;
    
    private boolean autoGenerate = false;

	//
	// Public methods
	//

	public DBEndpoint() throws Exception {
		super();
	}

	/**
	 * The connect string is kept so that the error raised by createConnection can still name the
	 * endpoint.
	 */
	public synchronized void remove() throws Exception {
		isRemoved = true;
		dbUser = null;
		dbPwd = null;
		dbType = null;
	}

	/**
	 * Runs remove before the endpoint is reclaimed, so the credentials are cleared then as well.
	 */
	protected void finalize() throws Throwable {
		try {
			remove();
		} finally {
			super.finalize();
		}
	}

	/**
	 * Returns null: no capabilities are reported for database endpoints.
	 */
	public Properties getCapabilities() {
		return null;
	}

	/**
	 * Creates a connection for this endpoint. The database connection itself
	 * is opened when a command needs it.
	 * 
	 * @return a new connection for this endpoint
	 * @throws Exception if the endpoint has been removed
	 */
	public synchronized Connection createConnection() throws Exception {
		if (isRemoved == true) {
			throw new Exception("Invalid state in DBEndpoint. Endpoint with connectionstring '"
					+ dbConnect + "' has been removed and new connections can not be created.");
		}
		// No database work happens here; the DBConnection opens its PConnection on the first
		// command that needs it.
		Connection con = new DBConnection(this);
		return con;
	}

	//
	// Property methods not from interface
	//
	public String getConnect() {
		return dbConnect;
	}

	public String getPassword() {
		return dbPwd;
	}
    
    public String getDbType() {
        return dbType;
    }
    
	public String getUser() {
		return dbUser;
	}

	/**
	 * Writes only when this endpoint's debug flag is set, which DBFactory takes from the
	 * cbinfo.db.debug parameter. A non-null PConnection's toString goes in front of the message,
	 * so lines from different connections can be told apart.
	 */
	public void println(String s, PConnection pconnection) {
		if (isDebug() == true) {
			if (pconnection != null) {
				logger.info(pconnection.toString() + " " + s);
			} else {
				logger.info(s);
			}
		}
	}

    public String getDefaultTableGeoColumn() {
        return this.tableGeoColumnDefault;
    }
    
    public void setDefaultTableGeoColumn(String tableGeoColumn) {
        this.tableGeoColumnDefault = tableGeoColumn;
    }
    
    public String getDefaultTablePkColumn() {
        return this.tablePkColumnDefault;
    }
    
    public void setDefaultTablePkColumn(String tablePkColumn) {
        this.tablePkColumnDefault = tablePkColumn;
    }

    public String getTableSchemaDefault() {
        return this.tableSchemaDefault;
    }
    
    public void setDefaultTableSchema(String tableSchemaDefault) {
        this.tableSchemaDefault = tableSchemaDefault;
    }
    
    public int getSrid() {
        return srid;
    }

    public void setSrid(int srid) {
        this.srid = srid;
    }
    public void setUseBindExpr(boolean useBindExpr) {
        this.useBindExpr = useBindExpr;
    }

    public boolean isUseBindExpr() {
        return this.useBindExpr;
    }
    
    public void setUser(String dbUser) {
        this.dbUser = dbUser;
    }
    
    public void setPassword(String dbPwd) {
        this.dbPwd = dbPwd;
    }
    
    public void setConnect(String dbConnect) {
        this.dbConnect = dbConnect;
    }
    
    public void setDbType(String dbType) {
        this.dbType = dbType;
    }
    public String getOdbcDsn() {
        return odbcDsn;
    }

    public void setOdbcDsn(String odbcDsn) {
        this.odbcDsn = odbcDsn;
    }
    
	public Vector getMapserverProcessingOptions() {
		return this.mapserverProcessingOptions;
	}

	public void setMapserverProcessingOptions(Vector mapserverProcessingOptions) {
		this.mapserverProcessingOptions = mapserverProcessingOptions;
	}

	/**
	 * Turns the stored option vector into an XML string through MapserverUtil; the vector is null
	 * unless setMapserverProcessingOptions was called.
	 */
	public String getMapserverProcessingOptionXMLString() {
		String xml = MapserverUtil.getMapserverProcessingOptionXMLString(this.mapserverProcessingOptions);
		return xml;
	}

    public boolean isAutoGenerate() {
        return autoGenerate;
    }

    public void setAutoGenerate(boolean autoGenerate) {
        this.autoGenerate = autoGenerate;
    }
}
