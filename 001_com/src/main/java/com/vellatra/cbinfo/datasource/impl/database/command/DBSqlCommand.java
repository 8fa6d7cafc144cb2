/*
 * Runs one stored SQL statement against a database connection, either as a query that returns rows
 * or as a statement that changes data. Before running, "[this]" in the SQL is replaced by the
 * context's table name, with the schema prepended when there is one. A Row, or each element of a
 * RowList or PComposite, supplies the values for the statement. A select streams rows through an
 * iterator built from the context, and any other statement is prepared by DBStatementFactory and
 * run as an update. The flag fields are set through the setters and passed to the iterator as
 * Properties, or to the factory through its setters.
 */
package com.vellatra.cbinfo.datasource.impl.database.command;

import com.vellatra.cbinfo.datasource.impl.database.DBContext;
import com.vellatra.cbinfo.datasource.impl.database.DBIterator;
import com.vellatra.cbinfo.datasource.impl.database.DBSpatialIterator;
import com.vellatra.cbinfo.datasource.impl.database.DBStatementFactory;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.jdaf.global.StringUtil;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.PComposite;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.rowstorage.pub.RowstorageSQLException;
import com.vellatra.jdaf.rowstorage.server.PConnection;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Properties;

public class DBSqlCommand extends DBCommand
{
	/**
	 * Kept trimmed by setSQL; remove() sets it back to null.
	 */
	private String sql = null;
	/**
	 * Chooses the branch in executeStatement: build an iterator and collect rows, or prepare a
	 * statement and run an update.
	 */
	private boolean isSelect = true;
	private boolean keepUnresolved = true;
	private boolean isExpression = false;
	
	private boolean useBindExpr = true;
	private String geometryParameter = null;
	private boolean useColumnRename = true;
	private boolean useWktTransform = true;
	
	/**
	 * Shared by all instances; each constructor takes the next value under sqlIdLock, so each
	 * instance gets its own sqlId for tagging debug output.
	 */
	private static long sqlIdSequence = 0;
	private static Object sqlIdLock = new Object();
	private long sqlId = 0;
	/**
	 * The default of -1 is passed as is to every iterator and statement factory this command
	 * creates.
	 */
	private int srid = -1;
	

	public DBSqlCommand(String commandName, String sql) throws Exception
	{
		super(commandName);
		// The increment and the copy must happen together under the lock, or two threads could
		// read the same sequence value.
		synchronized(sqlIdLock)
		{
			sqlIdSequence++;
			sqlId = sqlIdSequence;
		}
		setSQL(sql);	
		// Example: "  SELECT id FROM t" is trimmed and lowercased, starts with "select ", and
		// counts as a select; "update t set x=1" also counts as a select if the command name
		// starts with "read".
		if(sql!=null) 
		{
			// Execute is used when running SQL statements that are not selects.
			// Read is used when running SQL selects.
			isSelect = sql.trim().toLowerCase().indexOf("select ") == 0 ||
			           commandName.toLowerCase().indexOf("read") == 0;
		}
	}

	public void remove()
	{
		sql = null;
	}

	/**
	 * A null argument leaves the current SQL in place instead of clearing it.
	 */
	public void setSQL(String sql)throws Exception
	{
		if(sql!=null)
		{
			this.sql = sql.trim();
		}
	}

	public String getSQL()
	{
		return sql;
	}

	public String getDescription()
	{
		return null;
	}

	/**
	 * Passes a null SQL string so that the stored SQL is used.
	 */
	public Object execute(PConnection pcon, DBContext context, PCollection input)throws Exception
	{
		if(pcon!=null && pcon.isConnected())
		{
			return execute(pcon,context,input,(String)null);
		}
		else
		{
			throw new Exception("PConnection object is null or not connected");
		}
	}
	
	/**
	 * Executes sql with input. 
	 * @param pcon Connection to database.
	 * @param context Context information about Table, Columns etc.
	 * @param input Row, RowList or PComposite containing values to fill out wildcards in sql statement.
	 * @param sqlString The sql statement to execute. If null sql from constructor will be used
	 * @return a RowList with the selected rows if Command did a Select, otherwise null.
	 * @throws Exception
	 */
	public Object execute(PConnection pcon, DBContext context, PCollection input, String sqlString)throws Exception
	{
		if(pcon!=null && pcon.isConnected())
		{
			// If no SQL string is given, the stored SQL is used. After remove() that stored value
			// is null.
			if(sqlString==null) sqlString = sql;
			sqlString = replaceThisParameter(context,sqlString);
			return execute(pcon,context,input,(RowList)null,sqlString);
		}
		else
		{
			throw new Exception("PConnection object is null or not connected");
		}
	}

	public Iterator createIterator(PConnection pcon, DBContext context, PCollection input)throws Exception
	{
		return createIterator(pcon,context,input,sql);
	}

	/**
	 * input must be null or a Row, because it is cast to Row for the iterator.
	 */
	public Iterator createIterator(PConnection pcon, DBContext context, PCollection input, String sqlString)throws Exception
	{
		if(input!=null && !input.isRow())
		{
			throw new Exception("Only RowList objects supportet af input");
		}

		Iterator iterator = null;

		// Property values are the strings "true" or "false", built by string concatenation.
		Properties properties = new Properties();
		properties.setProperty("debug",""+isDebug());
		properties.setProperty("usebindexpr", ""+isUseBindExpr());
		properties.setProperty("isexpression", ""+isExpression());
		properties.setProperty("keepunresolved", "" + isKeepUnresolved());
		properties.setProperty("usewkttransform", "" + isUseWktTransform());

		sqlString = replaceThisParameter(context,sqlString);

		// A geometry column in the context selects the spatial iterator.
		if(context.getGeometryColumn()!=null)
		{
			iterator = new DBSpatialIterator(pcon,sqlString,context.getGeometryColumn(), (Row)input, srid, properties);
			// When the table's geometry column name differs from the context's geometry column
			// (ignoring case), the table's column is renamed in the output. Example: table column
			// "GEOM" and context column "shape" give the mapping geom -> shape.
			if(context.getTableGeoColumn()!=null &&
			   !context.getGeometryColumn().equalsIgnoreCase(context.getTableGeoColumn())&&
			   useColumnRename)
			{
				Properties columnRenames = new Properties();
				columnRenames.setProperty(context.getTableGeoColumn().toLowerCase(), context.getGeometryColumn().toLowerCase());
				((DBIterator)iterator).setColumnRenames(columnRenames);
			}
		}
		else
		{
			iterator = new DBIterator(pcon,sqlString, (Row)input, srid, properties);			
		}

		// The context may wrap or replace the iterator, so the value it returns is the one handed
		// back.
		iterator = context.composeIterator(iterator, (Row)input);

		return iterator;
	}

	/**
	 * Each element of a RowList or PComposite is run separately. The value returned comes from the
	 * last element only, so three rows return the rows selected for the third. Empty lists, and
	 * inputs of any other kind, return null without running anything.
	 */
	private RowList execute(PConnection pcon, DBContext context, PCollection input, RowList lastResult, String sqlString)throws Exception
	{
		RowList result = null;
		if(input==null)
		{
			result = executeStatement(pcon,context,null,sqlString);
		}
		else if(input.isRow())
		{
			result = executeStatement(pcon,context,input.toRow(),sqlString);
		}
		else if(input.isRowList())
		{
			RowList rl = input.toRowList();
			for(int i=0; i<rl.size(); i++)
			{
				result = execute(pcon,context,rl.row(i),lastResult,sqlString);
				lastResult = result;
			}
		}
		else if(input.isPComposite())
		{
			PComposite pcomp = input.toPComposite();
			for(int i=0; i<pcomp.size(); i++)
			{
				result = execute(pcon,context,pcomp.get(i),lastResult,sqlString);
				lastResult = result;
			}
		}

		return result;
	}

	private RowList executeStatement(PConnection pcon, DBContext context, Row input, String sqlString) throws Exception, RowstorageSQLException, SQLException
	{
		RowList result = null;

		// Select path: rows from the iterator are gathered into a RowList. If no rows come back
		// the result stays null, not an empty list.
		if(isSelect)
		{
			Iterator iter = null;
			try
			{
				iter = createIterator(pcon,context,input,sqlString);

				while(iter!=null && iter.hasNext())
				{
					Row r = (Row)iter.next();
					// The list is created from the first row's metadata, so it takes the column
					// layout of the rows the query returns.
					if(result==null) result = r.getMetadata().createRowList();
					result.add(r);
				}
			}
			finally
			{
				// Closing in finally releases the iterator even when reading a row throws.
				if(iter!=null)
				{
					iter.close();
					iter = null;
				}
			}
		}
		else
		{
			// Update path: the timing covers preparing, executing and closing. Nothing is
			// returned.
			long start = System.currentTimeMillis();
			PreparedStatement stmt = null;
			try
			{
				if(isDebug()) println("Prepare statement: "+sqlString);
				DBStatementFactory fac = new DBStatementFactory();
				fac.setExpression(isExpression);
				fac.setKeepUnresolved(keepUnresolved);
				fac.setUseBindExpr(useBindExpr);
				fac.setUseWktTransform(useWktTransform);
				fac.setSrid(srid);
				fac.setDebug(isDebug());
				stmt = fac.prepare(pcon.getConnection(),sqlString,input);

				if(isDebug()) println("Execute update");
				pcon.executeUpdate(stmt);
			}
			finally
			{
				if(stmt!=null)
				{
					if(isDebug()) println("Close statement");
					stmt.close();
				}

				// Runs in finally, so a failed update is also recorded. Example: 1500 ms gives 1.5
				// seconds under "stat.db.execute".
				double elapsed = (System.currentTimeMillis()-start)/1000.0;
				GlobalRessources.getInstance().updateStat("stat.db.execute",elapsed);

				if(isDebug()) println("Elapsed " + elapsed + " sec.");
			}
		}

		return result;
	}

	private String replaceThisParameter(DBContext context, String sqlString)
	{
		// Without a table name the SQL is returned unchanged, and any "[this]" stays in it.
		// Example: schema "gis" and table "roads" turn "select * from [this]" into "select * from
		// gis.roads".
		if(context.getTableName() != null && !context.getTableName().equals(""))
		{
			String table = context.getTableName();
			if (context.getTableSchema()!=null && !context.getTableSchema().equals(""))
			{
				table = context.getTableSchema() + "." + table;
			}
			sqlString = StringUtil.replaceAll(sqlString, "[this]", table);
		}
		return sqlString;
	}

	private void println(String s)
	{
		if(isDebug()) System.out.println("[DBSqlCommand "+sqlId+"] "+s);
	}

	public boolean isUseBindExpr()
	{
		return useBindExpr;
	}

	public void setUseBindExpr(boolean useBindVars)
	{
		useBindExpr = useBindVars;
	}

	public String getGeometryParameter()
	{
		return geometryParameter;
	}

	public void setGeometryParameter(String geometryParameter)
	{
		this.geometryParameter = geometryParameter;
	}

	public boolean isUseColumnRename()
	{
		return useColumnRename;
	}

	public void setUseColumnRename(boolean useColumnRename)
	{
		this.useColumnRename = useColumnRename;
	}

	public int getSrid()
	{
		return srid;
	}

	public void setSrid(int srid)
	{
		this.srid = srid;
	}

	public boolean isKeepUnresolved() {
		return keepUnresolved;
	}

	public void setKeepUnresolved(boolean keepUnresolved) {
		this.keepUnresolved = keepUnresolved;
	}

	public boolean isExpression() {
		return isExpression;
	}

	public void setIsExpression(boolean isExpression) {
		this.isExpression = isExpression;
	}

	public boolean isUseWktTransform() {
		return useWktTransform;
	}

	public void setUseWktTransform(boolean useWktTransform) {
		this.useWktTransform = useWktTransform;
	}
}
