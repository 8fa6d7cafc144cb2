package com.vellatra.jdaf.rowstorage.server;

import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.jdaf.pcollection.Column;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.rowstorage.pub.RowstorageSQLException;
import com.vellatra.jdaf.rowstorage.server.helper.DatabaseHelperInterface;
import com.vellatra.jdaf.rowstorage.server.helper.OracleHelper;
import com.vellatra.jdaf.rowstorage.server.helper.PostgresHelper;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Properties;

/** 
 * This encapsulates a single database connection.
 * This allows access to the object methods.
 */
public class PConnection implements Serializable {
	
	/** Total server-wide open connection count.
	 * 
	 */
	public static long connectionCount = 0L;
	
	/** Database helper.
	 * 
	 */
	private DatabaseHelperInterface dbHelper = null;
	
	/** Database driver connection.
	 * 
	 */
	private Connection connection = null;
	
	/** Last statement processed.
	 * 
	 */
	private String lastStatement = null;
	
	/** Last prepared statement sent to db driver.
	 * 
	 */
	private PreparedStatement lastPreparedStatement = null;
	
	/** Actual url used for connection.
	 * 
	 */
	private String connectUrl = null;
	
	/** Actual UID used for connection.
	 * 
	 */
	private String schemaName = null;
	
	/** Actual PWD used for connection.
	 * 
	 */
	private String password = null;
	
	/** Total number of prepared statements.
	 * 
	 */
	public long preparedStatementCount = 0L;

	/** Total number of executed queries.
	 * 
	 */
	public long executedQueryCount = 0L;

	/** Total number of executed updates.
	 * 
	 */
	public long executedUpdateCount = 0L;
	
	/** Total number of rows processed.
	 * 
	 */
	public long rowsProcessed = 0L;
		
	/** Set of already registered driver classes.
	 * 
	 * The data type is String as the driverClassName is used for the identification. 
	 * 
	 */
	private static HashSet<String> driverClassNameSet = new HashSet<String>();
	
	/** Creates empty connection.
	 * 
	 */
	public PConnection() {
	}
	
	/** Closes the connection if open.
	 * 
	 */
	@Override
	protected void finalize() throws Throwable {
		// Closing here commits pending work, because close() commits before it closes.
		close();
		super.finalize();
	}
	
	/** Get global open connection count for this server.
	 * 
	 * This is static.
	 * 
	 * @return Open connection count.
	 */
	public static long getOpenConnectionCount() {
		// Static and shared by all instances. It rises on each connect that returns a connection
		// and falls only when close() closes an open one.
		return connectionCount;
	}
	
	/** Returns whether the connection is still open.
	 * 
	 * @return <b>True</b>, if the connection is active.
	 * @throws Exception
	 */
	public boolean isConnected() throws Exception {
		if (connection==null) {
			return false;
		} else {
			return !connection.isClosed();
		}
	}

	/** Simplified connecting using the Oracle helper. 
	 * 
     * @param dbConnect
     * @param uid
     * @param pwd
     * @throws RowstorageSQLException
     */
    public void connect(String dbConnect, String uid, String pwd) throws RowstorageSQLException {
    	// dbConnect must not be null. A string with ':' gets the Oracle helper's default prefix,
    	// and one without it is used with the OCI form, so "mydb" becomes "jdbc:oracle:oci:@mydb".
    	String url = "";
    	DatabaseHelperInterface helper = new OracleHelper();
    	if (dbConnect.indexOf(":")>=0) {
    		url = helper.getDefaultConnectPrefix() + dbConnect;
    	} else {
    		url = "jdbc:oracle:oci:@"+dbConnect;
    	}
    	connect(helper.getDefaultDriverClass(), OracleHelper.class.getName(), url, uid, pwd);
    }
    
    /** Connect database.
     * 
     * @param driverClassName	Full driver name e.g. "oracle.jdbc.driver.OracleDriver" 
     * @param helperClass Helper class name.
     * @param connectUrl	Full connect url.
     * @param uid User id
     * @param pwd Password
     * @throws RowstorageSQLException
     */
	public synchronized void connect(String driverClassName, String helperClass, String connectUrl, String uid, String pwd)
			throws RowstorageSQLException {
		
		// The start time for the connection statistic, which the finally block records on success
		// and on failure.
		long start = System.currentTimeMillis();
		
		try {
			Class helperClazz = null;
			// A null helper class keeps any helper left from an earlier connect.
			if (helperClass!=null) {
				helperClazz = Class.forName(helperClass);
				dbHelper = (DatabaseHelperInterface)helperClazz.newInstance();
			}
			
			// A null uid or pwd makes Properties.put throw NullPointerException, which the generic
			// catch turns into a RowstorageSQLException. DBUtil replaces nulls with "" before
			// calling.
			Properties props = new Properties();
			props.put("user", uid);
			props.put("password", pwd);
			
			// Driver-specific properties are added only when a helper was named in this call. A
			// helper kept from an earlier connect is not consulted.
			if (helperClazz!=null && dbHelper instanceof PostgresHelper) {
				// this is only supported for postgres:
				String appName = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.site.title");
				// application_name is sent only for a non-blank site title.
				if (appName!=null && ! appName.trim().equals("")) {
					props.put("application_name", appName);
				}
			} else if (helperClazz!=null && dbHelper instanceof OracleHelper) {
				props.put("SetBigStringTryClob", "true");
			}
			
			// Register the driver once per driver class name:
			synchronized (driverClassNameSet) {
				if (! driverClassNameSet.contains(driverClassName)) {
					Class driverClass = Class.forName(driverClassName);
					Driver driver = (Driver)driverClass.newInstance();
					DriverManager.registerDriver(driver);
					driverClassNameSet.add(driverClassName);
				}
			}
			connection = DriverManager.getConnection(connectUrl, props);
			
			// Counted only after getConnection returns, so a failure above leaves the count
			// unchanged.
			if (connection != null) {
				synchronized (PConnection.class) {
					connectionCount += 1;
				}
			}
			this.connectUrl = connectUrl;
			this.schemaName = uid;
			this.password = pwd;
			
			// Runs after the fields are stored, so if it throws, connectUrl and the credentials
			// are already recorded and the count already raised.
			if (dbHelper!=null) {
				dbHelper.prepareConnection(connection);
			}
			
		} catch (SQLException e) {
			// The SQLException is kept as next(). Since the statement argument is null, the
			// message reads "Last statement was: null".
			throw new RowstorageSQLException("Opening connection to '" + connectUrl
					+ "' using driver '" + driverClassName + "' with user '"
					+ uid + "'. " + e.getMessage(), null, e);
		} catch (Exception e) {
			// Other failures, such as a class that cannot be loaded, appear only as text in the
			// message and are not chained.
			throw new RowstorageSQLException("Opening connection to '" + connectUrl
					+ "' using driver '" + driverClassName + "' with user '"
					+ uid + "'. " + e);
		} finally {
			try {
				// For example, 1500 ms recorded as 1.5 seconds.
				double elapsed = (System.currentTimeMillis() - start) / (double)1000;
				GlobalRessources.getInstance().updateStat("stat.db.connection", elapsed);
			} catch (Exception e) {
				// Intentionally left blank.
			}
		}

		// disable auto commit:
		if (connection!=null) {
			// Reached only when connect did not throw. With auto-commit off, work needs commit(),
			// or close(), which commits.
			try {
				connection.setAutoCommit(false);
			} catch (SQLException e) {
				e.printStackTrace();
			}
			
			// set hold cursor on commit:
			try {
				// Any Throwable here, errors included, is only printed, so the connection stays
				// usable without this setting.
				connection.setHoldability(ResultSet.HOLD_CURSORS_OVER_COMMIT);
			} catch (Exception e) {
				e.printStackTrace();	
			} catch (Throwable e) {				
				e.printStackTrace();
			}
			
		}
	}

	public Connection getConnection() {
		return this.connection;
	}

	/**
	 * Get initialized SchemaName (userid).
	 * 
	 * @return SchemaName (userid).
	 */
	public String getSchemaName() {
		return this.schemaName;
	}
	
	/**
	 * Get initialized connectUrl.
	 * 
	 * @return ConnectUrl.
	 */
	public String getConnectUrl() {
		return this.connectUrl;
	}
	
	/**
	 * Get initialized password.
	 * 
	 * @return Password.
	 */
	public String getPassword() {
		return this.password;
	}

	/**
	 * Get database helper.
	 * 
	 * @return The database helper.
	 */
	public DatabaseHelperInterface getDbHelper() {
		return dbHelper;
	}
	
	/**
	 * Convenience function to get ColumnMetadata without requiring helper access.
	 * 
	 * @param tableName The name of the table to retrieve ColumnMetadata for.
	 * @return An array of ColumnMetadata instances for all columns belonging to tableName.
	 */
	public ColumnMetadata[] getColumnMetadata(String tableName) throws Exception {
		// Returns null, not an empty array, when no helper has been set.
		if(this.dbHelper != null)
			return dbHelper.getColumnMetadata(this, this.schemaName, tableName);
		else
			return null;
	}

	/** Get last statement executed.
	 * 
	 * @return Last statement executed.
	 */
	public String getLastStatement() {
		return lastStatement;
	}
	
	/** Get last prepared statement. 
	 * 
	 * @return Last prepared statement.
	 */
	public PreparedStatement getLastPreparedStatement() {
		return lastPreparedStatement;
	}

	/** Close connection. 
	 * 
	 * @throws RowstorageSQLException
	 */
	public synchronized void close() throws RowstorageSQLException {
		try {
			if (connection != null) {
				if (!connection.isClosed()) {
					// Pending work is committed, not rolled back, before closing.
					try {
						connection.commit();
					} finally {
						connection.close();
						synchronized (PConnection.class) {
							connectionCount -= 1L;
						}
					}
				}
			}
			// Reset even when the connection was already closed. connectUrl and password are kept.
			dbHelper = null;
			connection = null;
			lastStatement = null;
			lastPreparedStatement = null;
			this.schemaName = null;
		} catch (SQLException e) {
			throw new RowstorageSQLException("Closing connection. " + e.getMessage(), null, e);
		}
	}

	/** Prepares statement.
	 * 
     * @param cmd The statement.
     * @return Prepared statement.
     * @throws RowstorageSQLException
     */
    public PreparedStatement prepareStatement(String cmd) throws RowstorageSQLException {
		checkConnection();
		try {
			// Set before preparing, so the error message below names this statement even when
			// preparation fails.
			lastStatement = cmd;
			lastPreparedStatement = connection.prepareStatement(cmd);
			preparedStatementCount += 1L;
			return lastPreparedStatement;
		} catch (SQLException e) {
			throw new RowstorageSQLException("Preparing statement. " + e.getMessage(), lastStatement, e);
		}
	}
    
	/** Prepares statement read-only with the given result set type.
	 * 
     * @param cmd The statement.
     * @param resultSetType Result set type.
     * @return Prepared statement.
     * @throws RowstorageSQLException
     */
    public PreparedStatement prepareStatement(String cmd,int resultSetType) throws RowstorageSQLException {
		
		checkConnection();
		
		try {
			lastStatement = cmd;
			lastPreparedStatement = connection.prepareStatement(cmd, 
					resultSetType ,
					// force read-only: 
					ResultSet.CONCUR_READ_ONLY);
			preparedStatementCount += 1L;
			return lastPreparedStatement;
		} catch (SQLException e) {
			throw new RowstorageSQLException("Preparing statement. " + e.getMessage(), lastStatement, e);
		}
	}

	/** Binds insert row.
	 * 
	 * This is always used for INSERTs and UPDATEs to define the data to
	 * store.
	 * 
	 * @param paramIndex Parameter index for first value set.
	 * @param stmt Prepared statement.
	 * @param qrow Row to insert or update.
	 * @return New parameter index.
	 * @throws RowstorageSQLException
	 */
    public int bindInputRow(int paramIndex, PreparedStatement stmt, Row qrow) throws RowstorageSQLException {
		Column col;
		
		if (qrow != null) {
			// Only settable, non-null columns use a parameter index, so the SQL text must leave
			// out the others. For example, starting at 1 with three settable columns where the
			// second is null binds two values and returns 3.
			for (int i = 0, size = qrow.size(); i < size; i++) {
				col = qrow.column(i);
				if (col.isSetable()) {
					if (! col.isNull()) {
						try {
							col.setStatementObject(paramIndex,stmt);
							paramIndex++;
						}
						catch (SQLException e) {
							throw new RowstorageSQLException("Binding row-column " + col.getMetadata().getName()
									+ " to parameter # " + paramIndex + ". " + e.getMessage(), getLastStatement(), e);
						}
					}
				}
			}
		}
		
		return paramIndex;
	}
	
	/** Set maximal number of rows returned.
     * @param stmt 
     * @param maxRows
     * @throws RowstorageSQLException
     */
    public void setMaxRows(PreparedStatement stmt,int maxRows) throws RowstorageSQLException {
		try {
			stmt.setMaxRows(maxRows);
		} catch (SQLException e) {
			throw new RowstorageSQLException("Setting max. # of rows to fetch. " + e.getMessage(), lastStatement, e);
		}
	}
	
	/** Issue query.
	 * 
	 * @param stmt Prepared statement.
	 * @return Result set
	 * @throws RowstorageSQLException
	 */
    public ResultSet executeQuery(PreparedStatement stmt) throws RowstorageSQLException {
		try {
			// The counter rises before execution, so failed attempts are counted too.
			executedQueryCount += 1L;
			return stmt.executeQuery();
		} catch (SQLException e) {
			throw new RowstorageSQLException("Executing query. " + e.getMessage(), lastStatement, e);
		}
	}
	
	/** Same as {@link #executeUpdate(PreparedStatement)} but directly passes sql.
	 * @param stmt the statement to execute
	 * @param sql the statement to put to {@link #lastStatement}
	 * @return number of rows affected
	 * @throws RowstorageSQLException
	 */
	public int executeUpdate(PreparedStatement stmt, String sql) throws RowstorageSQLException{
		// Lets error messages name SQL for a statement not prepared through this connection.
		this.lastStatement = sql;
		return this.executeUpdate(stmt);
	}
    
	/** Execute statement.
	 * 
	 * @param stmt Prepared statement.
	 * @return Number of affected rows.
	 * @throws RowstorageSQLException
	 */
    public int executeUpdate(PreparedStatement stmt) throws RowstorageSQLException {
		int numRows = 0;
		try {
			executedUpdateCount += 1L;
			numRows = stmt.executeUpdate();
		} catch (SQLException e) {
			throw new RowstorageSQLException("Executing update. " + e.getMessage(), lastStatement, e);
		}
		return numRows;
	}

	/** Return number of selectable columns.
	 * 
     * @param md ResultSet metadata.
     * @return Number of selectable columns.
     * @throws RowstorageSQLException
     */
    public int getColumnCount(ResultSetMetaData md) throws RowstorageSQLException {
		try {
			return md.getColumnCount();
		} catch (SQLException e) {
			throw new RowstorageSQLException("Getting resultset metadata column count. " + e.getMessage(), lastStatement, e);
		}
	}

	/** Get next row from ResultSet.
	 * 
	 * This does not return the next row. Instead it add a row counter per connection and
	 * returns whether another row exists.
	 * 
	 * 
     * @param rs ResultSet to process.
     * @return True, if there is another row in resultset.
     * @throws RowstorageSQLException
     */
    public boolean resultSetNext(ResultSet rs) throws RowstorageSQLException {
		try {
			boolean hasRow = rs.next();
			// Only rows actually returned are counted. The final false from next() adds nothing.
			if(hasRow)
				this.rowsProcessed++;
			return hasRow;
			
		} catch (SQLException e) {
			throw new RowstorageSQLException("Querying for next resultset row. " + e.getMessage(), lastStatement, e);
		}
	}
	
	/** Commit current transaction.
	 * 
     * @throws RowstorageSQLException
     */
    public void commit() throws RowstorageSQLException {
		checkConnection();
		try {
			connection.commit();
		} catch (SQLException e) {
			throw new RowstorageSQLException("Performing commit. " + e.getMessage(), lastStatement, e);
		}
	}
	
	/** Rollback current transaction. 
	 * 
     * @throws RowstorageSQLException
     */
    public void rollback() throws RowstorageSQLException {
		checkConnection();
		try {
			if (connection != null || ! connection.isClosed()) connection.rollback();
		} catch (SQLException e) {
			throw new RowstorageSQLException("Performing rollback. " + e.getMessage(), lastStatement, e);
		}
	}
	
	/** Close statement.
	 * 
     * @param stmt Prepared statement.
     * @throws RowstorageSQLException
     */
    public void close(PreparedStatement stmt) throws RowstorageSQLException {
		try {
			stmt.close();
		} catch (SQLException e) {
			throw new RowstorageSQLException("Closing statement." + e.getMessage(), lastStatement, e);
		}
	}
	
	/** Check if connection is still open. 
	 * 
     * @throws RowstorageSQLException
     */
    private void checkConnection() throws RowstorageSQLException {
		try {
			// A null connection and a closed one give the same message naming the schema.
			if (connection == null || connection.isClosed()) 
					throw new RowstorageSQLException("Connection is closed for schema '" + this.schemaName + "'");
		} catch (Exception e) {
			throw new RowstorageSQLException("Connection is closed for schema '" + this.schemaName + "'. " + e.getMessage());
		}
	}

	
}
