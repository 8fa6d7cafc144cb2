/*
 * Runs a file-backed embedded SQL database for one endpoint. The factory supplies its directory,
 * its configuration scripts and its reload script. The first createConnection call creates or
 * opens the database, applies any pending configurations, runs the reload script, then sets the
 * write delay and a checkpoint. Version bookkeeping lives in a parms table whose configversion and
 * embeddedversion rows are compared as strings with the configuration keys. All SQL passes through
 * executeStatement with one shared static DBContext, and remove sends SHUTDOWN only after a
 * successful initialization.
 */
package com.vellatra.cbinfo.datasource.impl.embedded;

import com.vellatra.cbinfo.datasource.impl.database.DBContext;
import com.vellatra.cbinfo.datasource.impl.database.DBEndpoint;
import com.vellatra.cbinfo.datasource.impl.database.command.DBSqlCommand;
import com.vellatra.cbinfo.datasource.interfaces.Connection;
import com.vellatra.jdaf.log.server.JdafLogger;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Param;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;

import java.io.File;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;

public class EmbeddedEndpoint extends DBEndpoint
{
	public static final String DBTYPE = "embedded"; //$NON-NLS-1$
	/**
	 * addConfiguration compares this value with each configuration's requires attribute as
	 * strings, so a requirement of "2" is rejected.
	 */
	private static final String ENDPOINTVERSION = "1"; //$NON-NLS-1$
	private String onReloadScript = null;
	/**
	 * The map is keyed by version string, so lastKey is the highest version in string order ("9"
	 * sorts after "10").
	 */
	private SortedMap<String, Configuration> configurations = new TreeMap<String, Configuration>();
	private String path = null;
	/**
	 * Placeholder parameter row passed to every command execute, built once in the constructor.
	 */
	private Row dummyRow = null;
	/**
	 * Static, so every instance shares the one context created lazily by getContext.
	 */
	static DBContext context = null;
	/**
	 * Set only at the end of a successful initialize, so a failed initialization is attempted
	 * again on the next createConnection.
	 */
	private boolean isInitialized = false;
	private static final JdafLogger logger = new JdafLogger(EmbeddedEndpoint.class);

	public EmbeddedEndpoint() throws Exception
	{
		this.setDbType(DBTYPE);
		
  	Param param = new Param();
  	param.set("dummy", "dummy"); //$NON-NLS-1$ //$NON-NLS-2$
  	dummyRow = param.toRow();
	}
	
	/**
	 * Shuts down the database if it has been initialized.
	 * @throws Exception 
	 */
	@Override
	public synchronized void remove() throws Exception
	{
		try
		{
			// Without a successful initialization no SHUTDOWN is sent; super.remove runs even if
			// the shutdown statement throws.
			if (this.isInitialized)
			{
				Connection con = new EmbeddedConnection(this);
				this.executeStatement(con, "SHUTDOWN"); //$NON-NLS-1$
				con.close();
			}
		}
		finally
		{
			super.remove();
		}
	}

	@Override
	/**
	 * Make sure that the database is shutdown properly when
	 * this object is garbage collected, so an unclean shutdown
	 * is avoided.
	 */
	protected void finalize() throws Throwable
	{
		try
		{
			this.remove();
		}
		finally
		{
			super.finalize();
		}
	}
	
	@Override
	public synchronized Connection createConnection() throws Exception
	{
		// Initialization is lazy, so the database files are only created or opened when the first
		// connection is requested.
		if (!this.isInitialized)
		{
			this.initialize();
		}
		return new EmbeddedConnection(this);
	}
	
	/**
	 * Performs all necessary initialisation. This method is called only from createConnection(), and
	 * is only called if the instance variable isInitialized is false!!!
	 * createConnection() is syncronized so no other thread may perform this.
	 * @throws Exception
	 */
	private synchronized void initialize() throws Exception
	{
		if (this.isInitialized)
		{
			return;
		}

		Connection con = null;
		// A new database comes back as an open connection with parms seeded to '0'; an existing
		// one gets a fresh connection.
		if (!dataBaseExists())
		{
			con = create();
		}
		else
		{
			con = new EmbeddedConnection(this);
		}
		try
		{
		// Calls lastKey on the configurations, so at least one config element must have been added
		// or this throws.
		if (dataBaseNeedsUpgrade(con))
		{
			upgradeIfNecessary(con);  
		}
		if (this.onReloadScript != null)
		{
			executeScript(con, this.onReloadScript);
		}
		
		// Write changes to the database files shortly after each operation
		this.executeStatement(con, "SET FILES WRITE DELAY 100 MILLIS"); //$NON-NLS-1$
		
		// Runs last, so it covers the upgrade and reload statements executed above.
		this.executeStatement(con, "CHECKPOINT"); //$NON-NLS-1$
		}
		finally
		{
			// Closed on both paths; if anything above threw, isInitialized stays false.
			con.close();
		}
		this.isInitialized = true;
	}

	/** 
	 * Defines the path where the script create the database.
	 * This method is called from the factory
	 * @param path
	 */
	public void setPath(String path)
	{
		// Example: path "/data/emb" and name "geo" give directory "/data/emb/geo" and connect
		// string "/data/emb/geo/geo;get_column_name=false".
		this.path = path + "/" + this.getName(); //$NON-NLS-1$
		this.setConnect(this.path + "/" + this.getName() + ";get_column_name=false"); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	/** 
	 * Defines a script that is executed every time the database is loaded
	 * This method is called from the factory
	 * @param script
	 */
	public void setOnReloadScript(String script)
  {
		this.onReloadScript  = script;
  }

	/**
	 * The entry is stored before the version check, so a rejected configuration stays in the map,
	 * and a duplicate version replaces the earlier entry.
	 */
	public void addConfiguration(String version, String requiresVersion, String script) throws Exception
	{
		this.configurations.put(version, new Configuration(version, requiresVersion, script));
		if (requiresVersion.compareTo(EmbeddedEndpoint.ENDPOINTVERSION) > 0)
		{
			String s = "The configuration requires version " + requiresVersion + ". This version is " + EmbeddedEndpoint.ENDPOINTVERSION + "."; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			EmbeddedEndpoint.logger.error(s);
			throw new Exception(s);
		}
	}
	
	private boolean dataBaseExists()
	{
		// If a single file does not exists we treat it as non exsiting
		File fData = new File(this.path + "/" + this.getName() + ".data"); //$NON-NLS-1$ //$NON-NLS-2$
		return fData.exists();
	}
	
	private Connection create() throws Exception
	{
		boolean inTransaction = false;
		// Creates the database directory when missing, before the first connection writes files
		// into it.
		File fPth = new File(this.path);
		if (!fPth.exists())
		{
			fPth.mkdirs();
		}
		
		Connection connection = new EmbeddedConnection(this);
	  try
	  {
	  	connection.beginTransaction();
	  	inTransaction = true;
	  	// Seeding both versions to '0' makes every configuration whose version sorts after "0"
	  	// pending on the first upgrade pass.
	  	this.executeStatement(connection, "CREATE CACHED TABLE parms(name varchar(40), value varchar(40));"); //$NON-NLS-1$ //$NON-NLS-2$
	  	this.executeStatement(connection, "insert into parms (name, value) values ('configversion', '0');"); //$NON-NLS-1$ //$NON-NLS-2$
	  	this.executeStatement(connection, "insert into parms (name, value) values ('embeddedversion', '0');"); //$NON-NLS-1$ //$NON-NLS-2$
	  	this.executeStatement(connection, "insert into parms (name, value) values ('dbname', '" + this.getName() + "');"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	  	connection.commitTransaction();
	  	inTransaction = false;
	  	// Returned still open; the caller (initialize) closes it.
	  	return connection;
	  }
	  catch (Exception e)
	  {
	  	EmbeddedEndpoint.logger.error(e);
			try
			{
				if (connection  != null && inTransaction)
				{
					connection.rollbackTransaction();
				}
			}
			finally
			{
				connection.close();
			}
	  	throw e;
		}
	}

	private boolean dataBaseNeedsUpgrade(Connection connection) throws Exception
	{
		// Example: configurations "1" to "3" and a stored configversion of "1" give "3" > "1", so
		// an upgrade runs.
		return this.configurations.lastKey().compareTo(this.getConfigVersion(connection)) > 0;
	}

 	private void upgradeIfNecessary(Connection connection) throws Exception
	{
		boolean inTransaction = false;
	  try
	  {
			// Walks configurations in ascending key order and rereads configversion each time, so
			// after "2" commits, only later keys still qualify.
			for (Configuration c : this.configurations.values())
			{
				if (c.getVersion().compareTo(this.getConfigVersion(connection)) > 0)
				{
		  		connection.beginTransaction();
		  		inTransaction = true;
				
					// Check to see if a database upgrade is necessary
					if (c.getRequiresVersion().compareTo(this.getEmbeddedVersion(connection)) > 0)
					{
						Iterator<String> it = Routines.getStatementIterator(this.getEmbeddedVersion(connection), c.getRequiresVersion());
						while (it.hasNext())
						{
							String statement = it.next();
					  	this.executeStatement(connection, statement);
						}
						this.setEmbeddedVersion(connection, c.getRequiresVersion());
					}
					this.executeScript(connection, c.getScript());
					// Script and version update commit together, so a failing script leaves
					// configversion unchanged for that step.
					this.setConfigVersion(connection, c.getVersion());
		
					connection.commitTransaction();
			  	inTransaction = false;
				}
			}
	  }
	  catch (Exception e)
	  {
	  	EmbeddedEndpoint.logger.error(e);
			if (connection  != null && inTransaction)
			{
				connection.rollbackTransaction();
			}
	  	throw e;
		}
	}

	private void setEmbeddedVersion(Connection connection, String embeddedVersion) throws Exception
	{
		this.executeStatement(connection, "update parms set value = '" + embeddedVersion + "' where name = 'embeddedversion';"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private String getEmbeddedVersion(Connection connection) throws Exception
  {
		RowList result  = this.executeStatement(connection, "select value from parms where name = 'embeddedversion';"); //$NON-NLS-1$
		// Assumes the parms row seeded by create exists; row(0) is read without a check.
		String userVersion = result.row(0).column("value").toString(); //$NON-NLS-1$
  	return userVersion;
  }

	private void setConfigVersion(Connection connection, String userVersion) throws Exception
	{
		this.executeStatement(connection, "update parms set value = '" + userVersion + "' where name = 'configversion';"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private String getConfigVersion(Connection connection) throws Exception
  {
		RowList result  = this.executeStatement(connection, "select value from parms where name = 'configversion';"); //$NON-NLS-1$
		String userVersion = result.row(0).column("value").toString(); //$NON-NLS-1$
  	return userVersion;
  }
	
 	private void executeScript(Connection connection, String script) throws Exception
  {
 		// Splits at every ';' with no regard to quoting; whitespace-only pieces, such as one after
 		// a final ';', are skipped by executeStatement.
 		String[] statements = script.split(";"); //$NON-NLS-1$
		for (int i = 0; i < statements.length; i++)
		{
			this.executeStatement(connection, statements[i]);
		}
  }

	
 	private RowList executeStatement(Connection connection, String statement) throws Exception
 	{
 		// Statements of three characters or fewer after trimming are not sent and return null,
 		// which the version getters never expect for their selects.
 		if (statement.trim().length() > 3)
 		{
			// Every statement is wrapped as a command named "create", and the result is cast to
			// RowList.
			DBSqlCommand command = new DBSqlCommand("create", statement ); //$NON-NLS-1$
			RowList returnRowList = (RowList) connection.execute(command, this.getContext(), this.dummyRow);
			return returnRowList;
 		}
 		else
 		{
 	 		return null;
 		}
 	}
 	
 	private DBContext getContext() throws Exception
  {
  	if (EmbeddedEndpoint.context == null)
  	{
  		EmbeddedEndpoint.context = new DBContext();
  	}
  	return EmbeddedEndpoint.context;
  }

	/**
	 * Holds one config element: its version key, the embedded version it requires, and its SQL
	 * script.
	 */
	class Configuration
	{
		private String version = null;
		private String requiresVersion = null;
		private String script = null;

		Configuration(String version, String requiresVersion, String script) throws Exception
		{
			this.version = version;
			this.requiresVersion = requiresVersion;
			this.script = script;
		}

		protected String getVersion()
		{
			return this.version;
		}

		protected String getRequiresVersion()
		{
			return this.requiresVersion;
		}

		protected String getScript()
		{
			return this.script;
		}
	}
	
	public void saveAsScript() throws Exception
	{
		// Goes through createConnection, so calling this first also initializes the database; any
		// earlier dump file is deleted before SCRIPT writes a new one.
		String scriptPath = this.path + "/backup/scripts"; //$NON-NLS-1$
		String scriptFileName = scriptPath + "/" + this.getName() + ".sql"; //$NON-NLS-1$ //$NON-NLS-2$
		File fScriptPath = new File(scriptPath);
		if (fScriptPath.exists())
		{
			File fScriptFile = new File(scriptFileName);
			if (fScriptFile.exists())
			{
				fScriptFile.delete();
			}
		}
		else
		{
			fScriptPath.mkdirs();
		}
		String saveScriptCommand = "SCRIPT '" + scriptFileName + "'"; //$NON-NLS-1$ //$NON-NLS-2$
		Connection con = this.createConnection();
		try
		{
			this.executeStatement(con, "CHECKPOINT"); //$NON-NLS-1$
			this.executeStatement(con, saveScriptCommand);
		}
		finally
		{
			con.close();
		}
	}

	/**
	 * Writes a blocking binary backup under path/backup/bin, creating the directory first; like
	 * saveAsScript it initializes the database on first use.
	 */
	public void backup() throws Exception
	{
		String backupPath = this.path + "/backup/bin"; //$NON-NLS-1$
		File fPth = new File(backupPath);
		if (!fPth.exists())
		{
			fPth.mkdirs();
		}
		String saveScriptCommand = "BACKUP DATABASE TO '" + backupPath + "/' BLOCKING"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		Connection con = this.createConnection();
		try
		{
			this.executeStatement(con, saveScriptCommand);
		}
		finally
		{
			con.close();
		}
	}

	public String getNativeDatatype(ColumnMetadata cm, int length)
	{
		// Switches on the column type index. Any index not listed falls back to text: length 50
		// gives "varchar(50)", and length 0 gives "longvarchar".
		switch (cm.getType().getIndex())
		{
			case 2:
				return "double"; //$NON-NLS-1$
			case 3:
			case 4:
				return "bigint"; //$NON-NLS-1$
			case 6:
				return "timestamp"; //$NON-NLS-1$
			default:
				if (length > 0)
				{
					return "varchar(" + length + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				}
				else
				{
					return "longvarchar"; //$NON-NLS-1$
				}
		}
	}
}
