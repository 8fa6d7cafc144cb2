/*
 * Opens a database connection for a named database type. The type name picks a helper class, which
 * is instantiated to supply the default driver class and URL prefix. The prefixed URL and
 * credentials are then handed to PConnection.connect. createConnection makes a new PConnection and
 * delegates to reuseConnection.
 */
package com.vellatra.jdaf.rowstorage.server;

import com.vellatra.jdaf.rowstorage.server.helper.DBFHelper;
import com.vellatra.jdaf.rowstorage.server.helper.DatabaseHelperInterface;
import com.vellatra.jdaf.rowstorage.server.helper.HsqlDbHelper;
import com.vellatra.jdaf.rowstorage.server.helper.MySqlHelper;
import com.vellatra.jdaf.rowstorage.server.helper.OdbcHelper;
import com.vellatra.jdaf.rowstorage.server.helper.OracleHelper;
import com.vellatra.jdaf.rowstorage.server.helper.PostgresHelper;
import com.vellatra.jdaf.rowstorage.server.helper.SqlServerHelper;

/**
 * Utility class for database actions.
 * 
 */
public class DBUtil {

	private static final String POSTGRES = "postgres";

	private static final String ODBC = "odbc";

	private static final String DBF = "dbf";

	private static final String SQLSERVER = "sqlserver";

	private static final String MYSQL = "mysql";

	private static final String ORACLE = "oracle";
	
	private static final String HSQLDB = "hsqldb";
	
	private static final String EMBEDDED = "embedded";

	/**
	 * If dbConnect is null or empty, the returned PConnection is left unconnected, because the
	 * false result of reuseConnection is ignored.
	 */
	public static PConnection createConnection(String dbType, String dbConnect,String dbUser, String dbPwd) throws Exception{
		PConnection pconn = new PConnection();
		reuseConnection(pconn, dbType, dbConnect, dbUser,dbPwd);
		return pconn;
	}
	
	/**
	 * Returns false and leaves pconn untouched when dbConnect is null or empty; otherwise it
	 * connects and returns true, or throws what connect throws.
	 */
	public static boolean reuseConnection(PConnection pconn, String dbType, String dbConnect,String dbUser, String dbPwd) throws Exception {
		if(dbConnect!=null && dbConnect.length()>0) {
			String dbDriverClass = null;
			String dbConnectPrefix = null;
			String dbHelperClass = null;
			DatabaseHelperInterface dbHelper = null;
			// Matching ignores case, and "hsqldb" and "embedded" both select HsqlDbHelper. A null
			// or unknown type leaves the helper class, driver class and prefix null.
			if (dbType!=null) {
				if (dbType.equalsIgnoreCase(ORACLE)) {
					dbHelperClass = OracleHelper.class.getName();
				} else if (dbType.equalsIgnoreCase(MYSQL)) {
					dbHelperClass = MySqlHelper.class.getName();
				} else if (dbType.equalsIgnoreCase(SQLSERVER)) {
					dbHelperClass = SqlServerHelper.class.getName();
				} else if (dbType.equalsIgnoreCase(DBF)) {
					dbHelperClass = DBFHelper.class.getName();
				} else if (dbType.equalsIgnoreCase(ODBC)) {
					dbHelperClass = OdbcHelper.class.getName();
				} else if (dbType.equalsIgnoreCase(POSTGRES)) {
					dbHelperClass = PostgresHelper.class.getName();
				} else if (dbType.equalsIgnoreCase(HSQLDB) || dbType.equalsIgnoreCase(EMBEDDED)) {
					dbHelperClass = HsqlDbHelper.class.getName();
				}
			}
			if (dbHelperClass!=null) {
				Class helperClazz = Class.forName(dbHelperClass);
				dbHelper = (DatabaseHelperInterface)helperClazz.newInstance();
			}
			if (dbHelper!=null) {
				// Both values start null here, so whenever a helper exists its defaults are used.
				if ((dbDriverClass==null) || dbDriverClass.equals("")) {
					dbDriverClass = dbHelper.getDefaultDriverClass();
				}
				if ((dbConnectPrefix==null) || dbConnectPrefix.equals("")) {
					dbConnectPrefix = dbHelper.getDefaultConnectPrefix();
				}
			}
			if (dbConnectPrefix==null) {
				dbConnectPrefix = "";
			}
			// PConnection.connect puts user and password into a Properties object, which rejects
			// null values, so nulls become empty strings.
			if (dbUser==null) {
				dbUser = "";
			}
			if (dbPwd==null) {
				dbPwd = "";
			}
			// The prefix is added only when there is no '@', so "mydb" becomes prefix + "mydb"
			// while "@host" is passed unchanged.
			if (dbConnect.indexOf('@')<0) {
				dbConnect = dbConnectPrefix + dbConnect;
			}
			pconn.connect(dbDriverClass, dbHelperClass, dbConnect, dbUser, dbPwd);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Empty main program.
	 * 
	 * @param args
	 *            The command line arguments
	 */
	public static void main(String[] args) {
	}
}
