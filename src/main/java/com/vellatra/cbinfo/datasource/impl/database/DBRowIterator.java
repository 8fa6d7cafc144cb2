/*
 * Streams the rows of one SQL query as Row objects, turning vendor geometry columns into
 * geometries for Oracle, PostGIS and SQL Server connections. The query is prepared and run lazily
 * on the first hasNext, next or getMetadata call. After that, a one-row lookahead kept in hasNext
 * tells callers whether next will return a row. Column metadata is built once per result shape and
 * may be lowercased and renamed from a Properties map. Statement options come from the
 * constructor's properties, and timing for executes and row reads is reported to global
 * statistics.
 */
package com.vellatra.cbinfo.datasource.impl.database;

import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.gistools.db.pg.value.JTSWkbParser;
import com.vellatra.jdaf.global.StringUtil;
import com.vellatra.jdaf.log.server.JdafLogger;
import com.vellatra.jdaf.pcollection.Column;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vellatra.jdaf.rowstorage.server.PConnection;
import com.vellatra.jdaf.rowstorage.server.helper.OracleHelper;
import com.vellatra.jdaf.rowstorage.server.helper.PostgresHelper;
import com.vellatra.jdaf.rowstorage.server.helper.SqlServerHelper;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.oracle.OraReader;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Properties;

import oracle.sql.STRUCT;

import org.hibernatespatial.sqlserver.convertors.Decoders;
import org.postgresql.util.PGobject;

public class DBRowIterator implements Iterator
{
	private static final JdafLogger logger = new JdafLogger(DBRowIterator.class);

	// Properties for a iterator
	public static final String DEBUG = "debug";
	public static final String USEWKTTRANSFORM = "usewkttransform";
	public static final String USEBINDEXPR = "usebindexpr";
	public static final String KEEPUNRESOLVED = "keepunresolved";
	public static final String ISEXPRESSION = "isexpression";
	
	/**
	 * Read once from the properties in the constructor; it gates all println output.
	 */
	private boolean debug = false;
	private Properties properties = null;

	/**
	 * Static, so the fetch size and warning switch apply to every iterator in the process.
	 */
	private static int FETCH_SIZE = 50;
	private static boolean SHOW_WARNING = true;

	private String sql = null;
	/**
	 * Connection whose helper type decides geometry decoding; cleared by close.
	 */
	private PConnection pconnection = null;
	private PreparedStatement stmt = null;
	/**
	 * Cached row shape, built on the first next or getMetadata and reused for every row
	 * afterwards.
	 */
	private RowMetadata rm = null;
	private ResultSet rs = null;
	/**
	 * Lookahead: true when the result set cursor is on a row that next has not yet returned.
	 */
	private boolean hasNext = false;
	/**
	 * Static, so repeat suppression in showWarning works across all iterators, not per instance.
	 */
	private static String lastWarning = null;
	private boolean executeDone = false;
	private boolean isOracle = false;
	private boolean isPostgis = false;
	private boolean isSqlserver = false;
	private boolean columnnamesToLowercase = true;
	private OraReader oraReader = null;
	/**
	 * closeStmt closes the statement only while this is true; prepareStatement sets it to true.
	 */
	private boolean stmtOwner = true;
	private Properties columnRenames = null;
	private Row inputParameters = null;
	/**
	 * -1 is passed to the statement factory unless setSrid is called before the statement is
	 * prepared.
	 */
	private int srid = -1;

	private static long iterIdSequence = 0;
	private static Object iterIdLock = new Object();
	private long iterId = 0;

	// Bind parameters inputParameters
	public DBRowIterator(PConnection pc, String sql, Row inputParameters, Properties properties) throws Exception
	{
		// Ids come from a static counter under a lock, so concurrent constructors get distinct
		// ids, e.g. 1, 2, 3; they prefix debug log lines.
		synchronized (iterIdLock)
		{
			iterIdSequence++;
			iterId = iterIdSequence;
		}

		// A null argument becomes an empty Properties, so later getProperty calls never
		// dereference null.
		if (properties != null)
			this.properties = properties;
		else
			this.properties = new Properties();


		debug = StringUtil.isTrue(this.properties.getProperty(DEBUG));
		this.inputParameters = inputParameters;
		println("Creating iterator: " + sql);
		// The stored SQL has its whitespace normalized by StringUtil; the debug line above logs
		// the text as passed.
		this.sql = StringUtil.replaceWhiteSpace(sql);
		pconnection = pc;

		// At most one flag is expected to hold; if none does, geometry columns are read like any
		// other column.
		isOracle = pc.getDbHelper() instanceof OracleHelper;
		isPostgis = pc.getDbHelper() instanceof PostgresHelper;
		isSqlserver = pc.getDbHelper() instanceof SqlServerHelper;

		if (isOracle)
			oraReader = new OraReader();
	}

	/**
	 * Releases the statement and result set if the iterator is collected without an explicit
	 * close.
	 */
	@Override
	protected void finalize() throws Throwable
	{
		try
		{
			close();
		}
		finally
		{
			super.finalize();
		}
	}

	public PConnection getPConnection()
	{
		return pconnection;
	}

	@Override
	public void reset() throws Exception
	{
		println("Reset iterator");

		// Never executed yet: run the query now, which also fetches the first row.
		if (!executeDone)
		{
			executeDone = false;
			executeQuery();
		}
		else if (rs != null)
		{
			// Scrollable result sets rewind in place; forward-only ones cannot, so the statement
			// is closed and the query runs again.
			if (rs.getType() != ResultSet.TYPE_FORWARD_ONLY)
			{
				rs.beforeFirst();
				nextInResultset();
			}
			else
			{
				// closeStmt clears stmt only while stmtOwner holds, so executeQuery then prepares
				// a fresh statement.
				closeStmt();
				executeDone = false;
				executeQuery();
			}
		}
	}

	/**
	 * After close the connection and SQL are dropped, so using the iterator again would have
	 * neither.
	 */
	@Override
	public void close() throws Exception
	{
		closeStmt();
		pconnection = null;
		rm = null;
		sql = null;
		columnRenames = null;

		println("Iterator closed");
	}

	private void closeStmt() throws Exception
	{
		if (rs != null)
		{
			println("Close resultset");
			rs.close();
			rs = null;
		}

		if (stmt != null && stmtOwner)
		{
			println("Close statement");
			stmt.close();
			stmt = null;
		}
	}

	/**
	 * Triggers execution on first use; after that it only reports the lookahead.
	 */
	@Override
	public boolean hasNext() throws Exception
	{
		if (!executeDone)
			executeQuery();

		return hasNext;
	}

	/**
	 * Returns the row under the cursor and then advances, so hasNext reflects the row after the
	 * one returned; returns null once rows run out.
	 */
	@Override
	public Object next() throws Exception
	{
		if (!executeDone)
			executeQuery();

		if (!hasNext)
			return null;

		long start = System.currentTimeMillis();

		try
		{
			// Metadata may already exist from getMetadata; otherwise it is built from this result
			// set once.
			if (rm == null)
				rm = prepareRowMetadata(rs.getMetaData());

			Row row = rm.createRow();

			// Row columns line up with result set columns, shifted by one because JDBC indexes
			// start at 1.
			for (int i = 0; i < row.size(); i++)
			{
				Column col = row.column(i);

				if (col.isGetable())
				{
					if (col.isGeometry() && isOracle)
					{
						// Oracle geometry arrives as a STRUCT and is decoded by the OraReader made
						// in the constructor.
						STRUCT struct = (STRUCT) rs.getObject(i + 1);
						Geometry g = oraReader.read(struct);
						col.set(g);
					}
					else if (col.isGeometry() && isPostgis)
					{
						// PostGIS values that are not PGobject instances, including SQL NULL,
						// leave the column unset.
						Object o = rs.getObject(i + 1);
						if (o instanceof PGobject)
						{
							JTSWkbParser parser = new JTSWkbParser();
							PGobject po = (PGobject) o;
							if (po != null)
							{
								Geometry g = parser.parse(po.getValue());
								col.set(g);
							}
						}
					}
					else if (col.isGeometry() && isSqlserver)
					{
						// SQL Server geometry is read as raw bytes; a NULL value leaves the column
						// unset.
						byte[] bytes = rs.getBytes(i + 1);
						if (bytes != null)
						{
							Geometry g = Decoders.decode(bytes);
							col.set(g);
						}
					}
					else
						col.getResultSetObject(i + 1, rs);
				}
			}
			// Advance after reading so the lookahead is ready for the next hasNext.
			nextInResultset();
			return row;
		}
		finally
		{
			// Runs even when decoding throws, so failed reads are timed as well.
			double elapsed = (System.currentTimeMillis() - start) / 1000.0;
			GlobalRessources.getInstance().updateStat("stat.db.readrow", elapsed);
		}
	}
	
	/**
	 * For scrollable sets, the isLast and isAfterLast checks stop advancing once the end is
	 * reached; forward-only sets just call next.
	 */
	private void nextInResultset() throws SQLException
	{
		if (rs.getType() != ResultSet.TYPE_FORWARD_ONLY)
		{
			if (!rs.isLast() && !rs.isAfterLast())
				this.hasNext = rs.next();
			else
				this.hasNext = false;
		}
		else
		{
			this.hasNext = rs.next();
		}
	}

	/**
	 * First tries the prepared statement's metadata without running the query. If that fails or
	 * gives null, it executes the query and uses the result set's metadata, so later hasNext or
	 * next calls do not run it again.
	 */
	public RowMetadata getMetadata() throws Exception
	{
		if (rm == null)
		{
			if (stmt == null)
				prepareStatement();

			ResultSetMetaData md = null;

			try
			{
				println("Get statement metadata");
				// Some drivers do not give metadata before execution; that case is logged as a
				// warning and is not fatal.
				md = stmt.getMetaData();
				if (md != null)
					rm = prepareRowMetadata(md);
			}
			catch (Exception e)
			{
				showWarning("non-fatal error while getting metadata for PreparedStatement: " + e);
			}

			if (rm == null)
			{
				executeQuery();

				if (rs != null)
					rm = prepareRowMetadata(rs.getMetaData());
			}
		}

		return rm;
	}

	/**
	 * Builds the statement through DBStatementFactory with the debug flag and srid. Only the
	 * options present in the properties are passed on; absent ones keep the factory's defaults.
	 */
	private void prepareStatement() throws Exception
	{
		println("Prepare statement: " + sql);

		DBStatementFactory fac = new DBStatementFactory();
		fac.setDebug(debug);
		fac.setSrid(srid);
		
		if (properties.getProperty(ISEXPRESSION) != null)
			fac.setExpression(StringUtil.isTrue(properties.getProperty(ISEXPRESSION)));
		
		if (properties.getProperty(KEEPUNRESOLVED) != null)
			fac.setKeepUnresolved(StringUtil.isTrue(properties.getProperty(KEEPUNRESOLVED)));
		
		if (properties.getProperty(USEBINDEXPR) != null)
			fac.setUseBindExpr(StringUtil.isTrue(properties.getProperty(USEBINDEXPR)));
		
		if (properties.getProperty(USEWKTTRANSFORM) != null)
			fac.setUseWktTransform(StringUtil.isTrue(properties.getProperty(USEWKTTRANSFORM)));
		
		// inputParameters are handed to the factory together with the SQL.
		stmt = fac.prepare(pconnection.getConnection(), sql, inputParameters);
		rs = null;
		stmtOwner = true;
	}

	/**
	 * Prepares the statement if needed, runs it and fetches the first row so hasNext is correct
	 * straight away.
	 */
	private void executeQuery() throws Exception
	{
		long start = System.currentTimeMillis();

		try
		{
			if (stmt == null)
				prepareStatement();

			try
			{
				println("Set fetchsize to " + FETCH_SIZE);
				// A driver that rejects the fetch size only produces a warning; the query still
				// runs.
				stmt.setFetchSize(FETCH_SIZE);
			}
			catch (Exception e)
			{
				showWarning("non-fatal error while setting fetchsize on PreparedStatement: " + e);
			}

			println("Execute query");
			// executeDone is set only after executeQuery returns, so a failed execute is retried
			// on the next call.
			rs = stmt.executeQuery();
			executeDone = true;

			if (rs != null)
			{
				println("Fetch first row");
				nextInResultset();
			}
		}
		catch (Exception e)
		{
			// Wraps any failure with the SQL text and copies the original stack trace onto the
			// wrapper.
			Exception e2 = new Exception("Error excuting SQL query: " + sql + ". " + e, e);
			println("Error: " + e2.getMessage());
			// Keep the original stack trace
			e2.setStackTrace(e.getStackTrace());
			throw e2;
		}
		finally
		{
			// Elapsed seconds, e.g. 1500 ms gives 1.5, are logged and added to the execute
			// statistic even on failure.
			double elapsed = (System.currentTimeMillis() - start) / 1000.0;
			println("Elapsed " + elapsed + " sec.");
			GlobalRessources.getInstance().updateStat("stat.db.execute", elapsed);
		}
	}

	private RowMetadata prepareRowMetadata(ResultSetMetaData resultSetMetadata) throws Exception
	{
		println("Prepare rowmetadata");
		// The column count comes from the connection rather than directly from the metadata.
		int nc = getPConnection().getColumnCount(resultSetMetadata);

		ColumnMetadata[] cm = new ColumnMetadata[nc];

		for (int i = 0; i < nc; i++)
		{
			cm[i] = new ColumnMetadata(i + 1, resultSetMetadata);

			// Lowercasing happens before renames, so the exact-name lookup below sees the
			// lowercased name when this flag is on.
			if (columnnamesToLowercase)
				cm[i].setName(cm[i].getName().toLowerCase());
		}

		// Each name is looked up exactly, then lowercased, then uppercased; the first hit is used.
		if (columnRenames != null)
		{
			for (int i = 0; i < nc; i++)
			{
				String newName = columnRenames.getProperty(cm[i].getName());

				if (newName == null)
					newName = columnRenames.getProperty(cm[i].getName().toLowerCase());
				if (newName == null)
					newName = columnRenames.getProperty(cm[i].getName().toUpperCase());

				if (newName != null)
				{
					// Check duplicates
					boolean dublicate = false;
					// A rename is skipped if any other column already has the new name, ignoring case.
					// Example: with columns "id" and "name", renaming "id" to "NAME" is skipped.
					for (int h = 0; h < nc && !dublicate; h++)
					{
						if (h != i && cm[h] != null && cm[h].getName().equalsIgnoreCase(newName))
							dublicate = true;
					}

					if (!dublicate)
						cm[i].setName(newName);
				}
			}
		}

		// An empty column set is allowed and returns an empty row shape with a warning.
		if (nc == 0)
		{
			showWarning("Column count is 0 for '" + sql + "'");
		}

		return new RowMetadata("result", cm);
	}

	/**
	 * Always echoes to debug output; logs a warning only if warnings are enabled and the text
	 * differs from the last one logged by any iterator.
	 */
	private void showWarning(String s)
	{
		println(s);

		if (SHOW_WARNING && (lastWarning == null || !lastWarning.equals(s)))
		{
			logger.warn(s);
			lastWarning = s;
		}
	}

	/**
	 * Debug lines carry the iterator id, e.g. "[3] Execute query".
	 */
	private void println(String s)
	{
		if (debug)
			logger.info("[" + iterId + "] " + s);
	}

	public Properties getColumnRenames()
	{
		return columnRenames;
	}

	/**
	 * Takes effect only for metadata built afterwards, since rm is cached once created.
	 */
	public void setColumnRenames(Properties columnRenames)
	{
		this.columnRenames = columnRenames;
	}

	public boolean isColumnnamesToLowercase()
	{
		return columnnamesToLowercase;
	}

	/**
	 * Like renames, this affects only metadata not yet built.
	 */
	public void setColumnnamesToLowercase(boolean columnnamesToLowercase)
	{
		this.columnnamesToLowercase = columnnamesToLowercase;
	}

	public int getSrid()
	{
		return srid;
	}

	/**
	 * Must be set before the statement is prepared to reach the statement factory.
	 */
	public void setSrid(int srid)
	{
		this.srid = srid;
	}
}
