package com.vellatra.cbinfo.datasource.impl.database;

import com.vellatra.cbinfo.datasource.configuration.StandardEndpointContext;
import com.vellatra.cbinfo.datasource.interfaces.Connection;
import com.vellatra.cbinfo.datasource.interfaces.Endpoint;
import com.vellatra.cbinfo.datasource.util.MapserverUtil;
import com.vellatra.jdaf.log.server.JdafLogger;
import com.vellatra.jdaf.rowstorage.server.PConnection;

import java.util.Properties;
import java.util.Vector;

/**
 * Database endpoint implementation.
 */
public class DBEndpoint extends StandardEndpointContext implements Endpoint {
	/** Used to print debug information to the log. */
	private static final JdafLogger logger = new JdafLogger(DBEndpoint.class);

	/** true, if {@link #remove()} has been called and no new connections may be created. */
    private boolean isRemoved = false;

    /** JDBC connect string. */
    private String dbConnect = null;
    /** ODBC data source name. */
    private String odbcDsn = null;
    /** User name to log on to the database schema. */
    private String dbUser = null;
    /** Password to log on to the database schema. */
    private String dbPwd = null;
    /** Type of the database */
    private String dbType = null;
    
    /**
     * The value is -1 until setSrid is called.
     */
    private int srid = -1;

    /** Default name of the geometry column. */
    private String tableGeoColumnDefault = null;
    /** Default name of the primary key column. */
    private String tablePkColumnDefault = null;
    /** Default name of the table schema. */
    private String tableSchemaDefault = null;

    /** Use bind expressions. Used in MapServer datasource.
     */
    private boolean useBindExpr = false;

    /** 
     * A vector of the processing options defined in the datasource. Used in MapServer datasource.
     */
    private Vector mapserverProcessingOptions = null;
    
    /**
     * 	Flag that indicates if we AUTOGENERATE using this datasource
     */
	private boolean autoGenerate = false;
	
	/** 
	 * Constructor.
     * @throws Exception 
     */
    public DBEndpoint() throws Exception {
    }

    /**
     * Mark the endpoint as removed and clear the login information.
     */
    @Override
    public synchronized void remove() throws Exception
    {
    	// This is synchronized with createConnection, so no connection is created once removal has
    	// started. dbConnect is kept so that the error in createConnection can still name it.
    	isRemoved = true;
        // Existing DBConnections that reconnect after this point pass these cleared values to
        // DBUtil.createConnection.
        dbUser = null;
        dbPwd = null;
        dbType = null;
    }

    /**
     * Remove the endpoint when object is finalized.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            // remove() only marks the endpoint and clears fields, so calling it from finalize is
            // harmless even if it was already called.
            remove();
        } finally {
            super.finalize();
        }
    }

    /**
     * Get capabilities of this endpoint.
     * @return null.
     */
    @Override
    public Properties getCapabilities() {
        // No capabilities are reported, so callers must accept null.
        return null;
    }

    /**
     * Create a {@link Connection} object. If {@link #remove()} has been called, 
     * 		the connection object is not created, and an Exception is thrown.
     * @return Connection object.
     */
    @Override
    public synchronized Connection createConnection() throws Exception {
    	//	remove() has been called, do not create new connections
    	if (isRemoved) {
    		throw new Exception("Invalid state in DBEndpoint. Endpoint with connectionstring '" + dbConnect + "' has been removed and new connections can not be created.");
    	}
        // Each call creates a new, unopened DBConnection. Its database connection is opened later,
        // on first use.
        Connection con = new DBConnection(this);
        return con;
    }

    /**
     * Get database connect string.
     * @return Database connect string.
     */
    public String getConnect() {
        return dbConnect;
    }

    /**
     * Get database user password.
     * @return Database user password.
     */
    public String getPassword() {
        return dbPwd;
    }

    /**
     * Get database type.
     * @return Database type.
     */
    public String getDbType() {
        return dbType;
    }

    /**
     * Get database user name.
     * @return Database user name.
     */
    public String getUser() {
        return dbUser;
    }

    /**
     * Print debug message to the log.
     * @param s Debug message.
     * @param pconnection If not null, the pconnection.toString() value is put in front of the message.
     */
    public void println(String s, PConnection pconnection) {
        // DBConnection checks isDebug before calling this method. The check here also covers other
        // callers.
        if (isDebug()) {
            if (pconnection != null) {
            	logger.debug(pconnection.toString() + " " + s);
            } else {
             	logger.debug(s);
           }
        }
    }

    public String getDefaultTableGeoColumn() {
        return tableGeoColumnDefault;
    }

    public void setDefaultTableGeoColumn(String tableGeoColumn) {
    	this.tableGeoColumnDefault = tableGeoColumn;
    }

    public String getDefaultTablePkColumn() {
        return tablePkColumnDefault;
    }

    public void setDefaultTablePkColumn(String tablePkColumn) {
    	this.tablePkColumnDefault = tablePkColumn;
    }

    public String getTableSchemaDefault() {
        return tableSchemaDefault;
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
		return useBindExpr;
	}

	/**
     * Set parameters for the datasource <db> element when creating the endpoint.
     */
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
    /**
     * The ODBC datasource name.
     */
	public String getOdbcDsn() {
		return odbcDsn;
	}
	/**
	 * This value is stored only. Nothing in this class reads it.
	 */
	public void setOdbcDsn(String odbcDsn) {
		this.odbcDsn = odbcDsn;
	}

	/**
	 * Get the processing options before they are put into the XML format with name/value attributes
	 * @return The processing options.
	 */
	public Vector getMapserverProcessingOptions() {
		return mapserverProcessingOptions;
	}

	public void setMapserverProcessingOptions(Vector mapserverProcessingOptions) {
		this.mapserverProcessingOptions = mapserverProcessingOptions;
	}
	
	
	/**
	 * Convert the processing options set in the DBEndpoint to a xml string with name/value attributes.
	 * @return The processing options as XML string.
	 */
	public String getMapserverProcessingOptionXMLString()
	{
		// The options list is null until setMapserverProcessingOptions is called. The conversion
		// receives it as is.
		String xml = MapserverUtil.getMapserverProcessingOptionXMLString(mapserverProcessingOptions);

		return xml;
	}
	
	/**	
	 * Flag that indicates if we AUTOGENERATE using this datasource.
	 * Default is NOT AUTOGENERATE 
	 */
	public boolean isAutoGenerate() {
		return autoGenerate;
	}

	public void setAutoGenerate(boolean autoGenerate) {
		this.autoGenerate = autoGenerate;
	}

	/**
	 * Returns the native database datatype definition for a given PCollection column type
	 * @param pcollectionColumnType	PCollection column type definition
	 * @param subtype		Additional column type information
	 * @param length		Length of char or varchar columns
	 * @return				The native database datatype definition
	 * @throws Exception	Always in this class; subclasses implement it
	 */
	public String getNativeDatatype(int pcollectionColumnType, String subtype, int length ) throws Exception {
		// Subclasses provide the real mapping. The string overloads below reach this method for
		// every known type name.
		throw new Exception ("getNativeDatatype is not defined for DBEndpoint.");
	}
	
	/**
	 * Returns the native database datatype definition for a given PCollection column type
	 * @param typename		A string containing the column datatype and subtype, separated by a '.'
	 * @param length		Length of char or varchar columns
	 * @return				The native database datatype definition, or null for an unknown type
	 * @throws Exception	Exception from getNativeDatatype
	 */
	public String getNativeDatatype(String typename, int length) throws Exception {
		// The name is lowercased first, and the split uses an escaped dot because split takes a
		// regular expression. For example, "String.VARCHAR" gives type "string" and subtype
		// "varchar", which leads to getNativeDatatype(5, "varchar", length).
		typename = typename.toLowerCase();
		String[] t = typename.split("\\.");
		String type = t[0];
		// A name without a dot gets a null subtype. Parts after the second dot are ignored, so in
		// "a.b.c" the "c" is dropped.
		String subtype = t.length > 1 ? t[1] : null;
		//	PCollection column type codes
		if (type.equalsIgnoreCase("string"))
			return getNativeDatatype(5, subtype, length);
		if (type.equalsIgnoreCase("number"))
			return getNativeDatatype(2, subtype, length);
		if (type.equalsIgnoreCase("integer"))
			return getNativeDatatype(4, subtype, length);
		if (type.equalsIgnoreCase("geometry"))
			return getNativeDatatype(9, subtype, length);
		if (type.equalsIgnoreCase("boolean"))
			return getNativeDatatype(1, subtype, length);
		if (type.equalsIgnoreCase("timestamp"))
			return getNativeDatatype(6, subtype, length);  
		// An unknown type returns null without calling the int overload, so it does not throw even
		// in this class.
		return null;
		
	}
	public String getOgrPkColumn() {
    	// This name is fixed and does not depend on the table configuration in DBContext.
    	return "ogc_fid";
    }
	public String getOgrGeometryColumn() {
    	return "wkb_geometry";
    }
	
	public DbEndpointType getDbEndpointType() {
		// This throws Error, not Exception, so catch (Exception) blocks do not intercept it.
		// Subclasses must override it.
		throw new Error("ERROR: Function not implemented in subclass or call to base class");
	}
    
    public String getOgr2ogrEndpointType() {
      throw new Error("ERROR: Function not implemented in subclass or call to base class");
    }
    
	public String getNativeDatatype(String typename) throws Exception {
		// A length of 0 is passed when the caller has no length to give.
		return getNativeDatatype(typename, 0);
	}
	
	/**
	 * This method returns what connectstring this Endpoint wants to be used in an OGR command.
	 */
	public String getOgr2ogrConnectString() {
	  // Like the other OGR methods, this must be overridden. Calling it on the base class throws
	  // Error.
	  throw new Error("ERROR: Function not implemented in subclass or call to base class");
	}
}
