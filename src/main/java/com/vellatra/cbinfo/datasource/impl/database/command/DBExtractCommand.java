/*
 * Extracts data from a table by running ogr2ogr through Ogr2ogrUtil. It uses the connection's URL,
 * credentials and the context's table, restricted by a where clause given at construction. The
 * caller's row is combined with the tool's input row, and the source, where, layers and geometry
 * column values are filled in. The tool's exit code is returned in a column.
 */
package com.vellatra.cbinfo.datasource.impl.database.command;

import com.vellatra.cbinfo.datasource.impl.database.DBContext;
import com.vellatra.cbinfo.datasource.util.Ogr2ogrUtil;
import com.vellatra.jdaf.pcollection.Column;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.rowstorage.server.PConnection;

public class DBExtractCommand extends DBCommand
{
	/**
	 * Filter text passed to ogr2ogr wrapped in double quotes. remove() clears it.
	 */
	private String where = null;
	
	public DBExtractCommand(String sql) throws Exception
	{
		super("extract");
		where = sql;
	}

	public void remove()
	{
		where = null;
	}

	public String getDescription()
	{
		return null;
	}

	public Object execute(PConnection connection, DBContext context, PCollection input)throws Exception
	{
		Ogr2ogrUtil ogr2ogrUtil = new Ogr2ogrUtil();

		// Setup inputRow
		Row extra = ogr2ogrUtil.getInputRowMetadata().createRow();
		// input must be non-null and convertible to a Row, since toRow() is called on it directly.
		Row inputRow = Row.compose(extra,input.toRow());
		// The connection's schema name is passed as the database user.
		String src = getSourceString(connection.getConnectUrl(), connection.getSchemaName(), connection.getPassword());
		inputRow.column("source_name").set(src);
		inputRow.column("where").set("\""+where+"\"");
		// The layer is schema.table when a schema is set, otherwise just the table name.
		String table = context.getTableSchema()!=null?context.getTableSchema()+"."+context.getTableName():context.getTableName();
		inputRow.column("layers").set(table);
		// The table's geometry column is used first. The context's geometry column is used only
		// when that one is null or blank.
		if(context.getTableGeoColumn()!=null && !context.getTableGeoColumn().trim().equals(""))
		{
			inputRow.column("geometrycolumn").set(context.getTableGeoColumn());
		}
		else
		{
			inputRow.column("geometrycolumn").set(context.getGeometryColumn());
		}

		int rc = ogr2ogrUtil.runOgr2ogr(inputRow);

		// The result is a single column named "returncode" of type 3 that holds the ogr2ogr exit
		// code.
		Column result = new Column(new ColumnMetadata("returncode",3));
		result.set(rc);

		return result;
	}

	// Builds an ogr2ogr PostgreSQL source string from a jdbc:postgresql://host:port/dbname url
	private String getSourceString(String connectionURL, String user, String pass)
	{
		connectionURL = connectionURL.replaceAll("jdbc:","");
		connectionURL = connectionURL.replaceAll("postgresql://","");

		String[] params = connectionURL.split("/");
		String dbname = params[1];
		params = params[0].split(":");
		String host = params[0];
		String port = params.length > 1 ? params[1] : null;

		String srcStr = "";
		srcStr+="PG:\"user=" + user+" ";
		srcStr+="password=" + pass+" ";
		srcStr+="dbname=" + dbname+" ";
		srcStr+="host=" + host;
		srcStr+=(port != null ? " port="+port : "") +"\"";

		return srcStr;
	}
}
