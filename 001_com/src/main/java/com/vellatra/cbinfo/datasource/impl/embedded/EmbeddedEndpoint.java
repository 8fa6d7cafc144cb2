/*
 * Manages a file-based embedded database endpoint. The first createConnection call initializes it
 * lazily: it creates the database files and a parms table when no data file exists, raises the
 * stored config version to the newest registered Configuration, runs the reload script, and sets
 * the write delay and a checkpoint. Each upgrade step runs in its own transaction, and Routines
 * statements first raise the stored embedded version when a configuration needs more. Every SQL
 * step goes through executeStatement with a shared static DBContext and a placeholder row. setPath
 * must be called before any connection is made.
 */
package com.vellatra.cbinfo.datasource.impl.embedded;

import com.vellatra.cbinfo.datasource.impl.database.DBContext;
import com.vellatra.cbinfo.datasource.impl.database.DBEndpoint;
import com.vellatra.cbinfo.datasource.impl.database.command.DBSqlCommand;
import com.vellatra.cbinfo.datasource.interfaces.Connection;
import com.vellatra.jdaf.pcollection.Param;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;

import java.io.File;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;

public class EmbeddedEndpoint extends DBEndpoint {
	
	/**
	 * Type name passed to setDbType in the constructor.
	 */
	public static final String DBTYPE="embedded";
	/**
	 * Highest embedded version this endpoint supports; addConfiguration throws for any
	 * requiresVersion that compares greater as a string.
	 */
	private static final String ENDPOINTVERSION="1";
	private String onReloadScript = null;
	/**
	 * Keyed by version string, so lastKey and iteration order follow String.compareTo rather than
	 * numeric order; for example, "10" sorts before "9".
	 */
	private SortedMap<String,Configuration> configurations = new TreeMap<String,Configuration>();
	/**
	 * Directory holding the database files: the base passed to setPath plus the endpoint name.
	 */
	private String path = null;
	/**
	 * Placeholder input row passed with every internal statement.
	 */
	private Row dummyRow = null;
	/**
	 * Static, so every endpoint in the class loader shares one DBContext, which getContext creates
	 * on first use.
	 */
	static DBContext context = null;

	/**
	 * Set only after initialize finishes without an exception, so a failed initialization is tried
	 * again on the next createConnection.
	 */
	private boolean isInitialized = false;
	
	public EmbeddedEndpoint() throws Exception {
		super();
		setDbType(DBTYPE);
		// Built once from a single dummy parameter so that every internal statement has a non-null
		// input row.
		Param param = new Param();
		param.set("dummy","dummy");
		dummyRow = param.toRow();
	}
	
	/**
	 * Shuts the database down over a fresh connection only when it was initialized; the parent
	 * remove still runs in finally if shutdown throws.
	 */
	public synchronized void remove() throws Exception {
		try{
			if(isInitialized)
			{
				Connection con = new EmbeddedConnection(this);
				executeStatement(con,"SHUTDOWN");
				con.close();
			}
		}
		finally {
			super.remove();
		}
	}
	
	/**
	 * Runs remove when the garbage collector finalizes the endpoint, then the parent finalizer.
	 */
	protected void finalize() throws Throwable
	{
		try {
			remove();
		}
		finally {
			super.finalize();
		}
	}

	/**
	 * This method and initialize both synchronize on the endpoint, so concurrent first calls
	 * initialize only once.
	 */
	public synchronized Connection createConnection() throws Exception {
		if(!isInitialized)
		{
			initialize();
		}
		return new EmbeddedConnection(this);
	}
	
	/**
	 * Opens one connection, applies pending configurations, the reload script and the file
	 * settings, and closes it in finally before marking the endpoint initialized.
	 */
	private synchronized void initialize() throws Exception {
		// check again while holding the lock
		if(isInitialized)
		{
			return;
		}
		Connection con=null;
		// For a new database, createDb returns its own still-open connection, with config version
		// "0" already stored.
		if(!dataBaseExists())
		{
			con = createDb();
		}
		else
		{
			con = new EmbeddedConnection(this);
		}
		try {
		// At least one configuration must be added before the first connection, because lastKey
		// throws NoSuchElementException on an empty map.
		if(dataBaseNeedsUpgrade(con))
		{
			upgradeIfNecessary(con);
		}
		// run given reload script
		if(onReloadScript!=null) {
			executeScript(con,onReloadScript);
		}
		// set other parameters
		executeStatement(con,"SET FILES WRITE DELAY 100 MILLIS");
		executeStatement(con,"CHECKPOINT");
		}
		finally {
			con.close();
		}
		isInitialized = true;
	}

	/**
	 * Nests the endpoint name twice: with base "/data" and name "ds1", the files live in
	 * "/data/ds1" and the connect string is "/data/ds1/ds1". This matches the "/data/ds1/ds1.data"
	 * file that dataBaseExists checks.
	 */
	public void setPath(String path) {
		this.path = path+"/"+getName();
		setConnect(this.path+"/"+getName());
	}

	public void setOnReloadScript(String script)
	{
		this.onReloadScript = script;
	}

	/**
	 * A later call with the same version replaces the earlier entry. With ENDPOINTVERSION "1", a
	 * requiresVersion of "0" or "1" passes, while "2" or "10" throws.
	 */
	public void addConfiguration(String version,String requiresVersion, String script) throws Exception{
		configurations.put(version, new Configuration(version,requiresVersion,script));
		if(requiresVersion.compareTo(ENDPOINTVERSION)>0)
		{
			throw new Exception("The configuration requires version "+requiresVersion+". This version is "+ENDPOINTVERSION+".");
		}
	}
	
	/**
	 * One upgrade step: the config version it brings the database to, the embedded version it
	 * needs, and the SQL script to run.
	 */
	class Configuration {
		private String version=null;
		private String requiresVersion = null;
		private String script = null;
		Configuration(String version,String requiresVersion, String script) throws Exception{
			this.version=version;
			this.requiresVersion = requiresVersion;
			this.script=script;
		}

		protected String getVersion() {
			return version;
		}

		protected String getRequiresVersion() {
			return requiresVersion;
		}

		protected String getScript() {
			return script;
		}
	}
	
	
	
	/**
	 * The database counts as present when its .data file exists in the endpoint directory.
	 */
	private boolean dataBaseExists()
	{
		File fData = new File(path+"/"+getName()+".data");
		return fData.exists();
	}

	/**
	 * Creates the directory if needed, then in one transaction creates parms with config and
	 * embedded versions "0" and the endpoint name. On success the connection stays open for
	 * initialize. On failure it is rolled back if the transaction began, closed, and the exception
	 * is rethrown.
	 */
	private Connection createDb() throws Exception {
		boolean inTransaction = false;
		File fPth = new File(path);
		if(!fPth.exists()) {
			fPth.mkdirs();
		}
		Connection connection = new EmbeddedConnection(this);
		try {
			connection.beginTransaction();
			inTransaction = true;
			executeStatement(connection,"CREATE CACHED TABLE parms(name varchar(40), value varchar(40));");
			executeStatement(connection,"insert into parms (name, value) values ('configversion', '0');");
			executeStatement(connection,"insert into parms (name, value) values ('embeddedversion', '0');");
			executeStatement(connection,"insert into parms (name, value) values ('dbname', '"+getName()+"');");
			connection.commitTransaction();
			inTransaction = false;
			return connection;
		}
		catch(Exception e){
			try {
				if(connection!=null && inTransaction) {
					connection.rollbackTransaction();
				}
			}
			finally {
				connection.close();
			}
			throw e;
		}
	}

	/**
	 * True when the highest configuration key compares greater than the stored config version,
	 * both as strings.
	 */
	private boolean dataBaseNeedsUpgrade(Connection connection) throws Exception {
		return configurations.lastKey().compareTo(getConfigVersion(connection))>0;
	}

	/**
	 * Walks configurations in ascending key order and rereads the stored config version each time.
	 * With stored "0" and configurations "1" and "2", it commits two transactions, setting the
	 * version to "1" and then "2". A failure rolls back only the current step and leaves earlier
	 * ones committed.
	 */
	private void upgradeIfNecessary(Connection connection) throws Exception {
		boolean inTransaction=false;
		try {
			for(Configuration c : configurations.values()) {
				if(c.getVersion().compareTo(getConfigVersion(connection))>0) {
					connection.beginTransaction();
					inTransaction = true;
					// Runs the Routines statements between the stored and required embedded
					// versions, then records the required version within the same transaction.
					if(c.getRequiresVersion().compareTo(getEmbeddedVersion(connection))>0)
					{
						Iterator<String> it = Routines.getStatementIterator(getEmbeddedVersion(connection), c.getRequiresVersion());
						while(it.hasNext()) {
							String statement = it.next();
							executeStatement(connection,statement);
						}
						setEmbeddedVersion(connection, c.getRequiresVersion());
					}
					// apply script
					executeScript(connection, c.getScript());
					// update config version
					setConfigVersion(connection,c.getVersion());
					connection.commitTransaction();
					inTransaction = false;
				}
			}
		}
		catch(Exception e) {
			if(connection!=null && inTransaction) {
				connection.rollbackTransaction();
			}
			throw e;
		}
	}

	private void setEmbeddedVersion(Connection connection, String embeddedVersion) throws Exception {
		executeStatement(connection,"update parms set value = '"+embeddedVersion+"' where name = 'embeddedversion';");
	}

	private String getEmbeddedVersion(Connection connection) throws Exception {
		RowList result = executeStatement(connection,"select value from parms where name = 'embeddedversion';");
		String userVersion = result.row(0).column("value").toString();
		return userVersion;
	}

	private void setConfigVersion(Connection connection, String userVersion) throws Exception {
		executeStatement(connection,"update parms set value = '"+userVersion+"' where name = 'configversion';");
	}


	private String getConfigVersion(Connection connection) throws Exception {
		RowList result = executeStatement(connection,"select value from parms where name = 'configversion';");
		String userVersion = result.row(0).column("value").toString();
		return userVersion;
	}

	/**
	 * Runs each semicolon-separated piece in order on the given connection; executeStatement skips
	 * the empty pieces.
	 */
	private void executeScript(Connection connection, String script) throws Exception {
		String[] statements = script.split(";");
		for(int i=0;i<statements.length;i++) {
			executeStatement(connection,statements[i]);
		}
		
	}

	/**
	 * Trimmed statements of three characters or fewer are skipped and give null, which drops
	 * blanks such as the newline after a script's last semicolon. Anything else runs as a
	 * DBSqlCommand named "create".
	 */
	private RowList executeStatement(Connection connection, String statement) throws Exception {
		if(statement.trim().length()>3) {
			DBSqlCommand command = new DBSqlCommand("create",statement);
			RowList returnRowList = (RowList)connection.execute(command,getContext(),dummyRow);
			return returnRowList;
		}
		return null;
	}

	private DBContext getContext() throws Exception {
		if(context==null)
		{
			context = new DBContext();
		}
		return context;
	}
	
	// save an SQL script + content for this datasource
	public void saveAsScript() throws Exception {
		// Writes to <path>/backup/scripts/<name>.sql, deleting an existing file there first and
		// issuing a checkpoint before the SCRIPT command.
		String scriptPath = path+"/backup/scripts";
		String scriptFileName = scriptPath+"/"+getName()+".sql";

		File fScriptPath = new File(scriptPath);
		if(fScriptPath.exists())
		{
			File fScriptFile = new File(scriptFileName);
			if(fScriptFile.exists())
			{
				fScriptFile.delete();
			}
		}
		else {
			fScriptPath.mkdirs();
		}

		String saveScriptCommand="SCRIPT '"+scriptFileName+"'";
		// createConnection initializes the database first if it has not been initialized yet.
		Connection con = createConnection();
		try {
			executeStatement(con,"CHECKPOINT");
			executeStatement(con,saveScriptCommand);
		}
		finally {
			con.close();
		}
	}

	/**
	 * Writes a blocking backup into <path>/backup/bin/, creating the directory first; the first
	 * connection here also initializes the database.
	 */
	public void backup()  throws Exception{
		String backupPath = path+"/backup/bin";
		
			File fPth = new File(backupPath);
			if(!fPth.exists()) {
				fPth.mkdirs();
			}

		String saveScriptCommand="BACKUP DATABASE TO '"+backupPath+"/' BLOCKING";
		Connection con = createConnection();
		try {
			executeStatement(con,saveScriptCommand);
		}
		finally {
			con.close();
		}
	}

}
