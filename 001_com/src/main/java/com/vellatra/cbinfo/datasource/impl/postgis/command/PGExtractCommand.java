/*
 * Exports the context's table with ogr2ogr and returns the exit code in a Column named returncode.
 * execute composes the util's input metadata with the caller's row. It then sets source_name to a
 * PG connection string parsed from the endpoint's JDBC URL, sets where to the context's where text
 * with row values substituted and possibly joined with the table filter, and sets layers to the
 * schema-qualified table.
 */
package com.vellatra.cbinfo.datasource.impl.postgis.command;

import com.vellatra.cbinfo.datasource.impl.database.DBContext;
import com.vellatra.cbinfo.datasource.impl.database.DBEndpoint;
import com.vellatra.cbinfo.datasource.impl.database.command.DBCommand;
import com.vellatra.cbinfo.datasource.util.Ogr2ogrUtil;
import com.vellatra.jdaf.global.StringUtil;
import com.vellatra.jdaf.pcollection.Column;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.rowstorage.server.PConnection;

public class PGExtractCommand extends DBCommand
{	

	public PGExtractCommand()throws Exception
	{
		super("extract");		
	}

	public void remove()
	{
		//nothing
	}

	public String getDescription()
	{
		return null;
	}

	public Object execute(PConnection connection, DBContext context, PCollection input) throws Exception
	{
		Row r = (Row)input;
		String where = getWhereString(context,r);
		//use Ogr2ogr util class to handle the extract ...
		Ogr2ogrUtil ogr2rogrUtil = new Ogr2ogrUtil();
		Row extra = ogr2rogrUtil.getInputRowMetadata().createRow();
		Row inputRow = Row.compose(extra,input.toRow());
		//set the source_name column
		String src = getSourceString(context);
		inputRow.column("source_name").set(src);	
		//set the where column
		if (where != null && !where.equals("")){
			inputRow.column("where").set("\"" + where + "\"");				
		}
		String filter = context.getTableFilter();
		// A filter replaces the where value just set; with both present they are joined, so where
		// a=1 and filter b=2 give "(a=1) AND (b=2)". The filter is used as written, without
		// parameter substitution.
		if (filter != null && !filter.equals("")){
			if (where != null && !where.equals("")){
				filter = "(" + where + ") AND (" + filter + ")";
			}
			inputRow.column("where").set("\"" + filter + "\"");				
		}

		//set the layer
		String table = (context.getTableSchema()!=null ? (context.getTableSchema() + "." + context.getTableName()) : context.getTableName()) ;
		inputRow.column("layers").set(table);

		//run ogr2ogr
		int rc = ogr2rogrUtil.runOgr2ogr(inputRow);
		Column result = new Column(new ColumnMetadata("returncode",3));
		result.set(rc);
		return result;
	}

	private String getWhereString(DBContext context, Row r){
		// Without a where text null is returned and no where column is set. Columns with a null
		// name or null text are skipped; for a column city holding O'Brien, city='[city]' becomes
		// city='O''Brien' before replaceParameters handles bare [name] forms.
		String where = context.getWhere();
		if (where != null){
			// a quoted parameter ('[name]') gets its value as a PostgreSQL string literal
			for (int i = 0; r != null && i < r.size(); i++){
				if (r.column(i).getName() != null && r.column(i).toString() != null){
					where = StringUtil.replaceAllIgnoreCase(where, "'[" + r.column(i).getName() + "]'", "'" + r.column(i).toString().replace("'", "''") + "'");
				}
			}
			where = StringUtil.replaceParameters(where, r, "[", "]");
		}
		return where;
	}
	
	private String getSourceString(DBContext context){

		//get the endpoint
		DBEndpoint endpoint = (DBEndpoint)context.getEndpoint();
		String user = endpoint.getUser();
		String pwd = endpoint.getPassword();
		String table = (context.getTableSchema()!=null ? (context.getTableSchema() + "." + context.getTableName()) : context.getTableName()) ;
		//expected format: jdbc:postgresql://<host>:<port>/<dbname>
		String connectionURL = endpoint.getConnect();
		connectionURL = connectionURL.replaceAll("jdbc:","");
		connectionURL = connectionURL.replaceAll("postgresql://","");
		String[] params = connectionURL.split("/");
		String dbname =params[1];
		params = params[0].split(":");	
		String host = params[0];
		String port = params[1];

		String srcStr = "";
		srcStr += "PG:\"user=" + user + " ";
		srcStr += "password=" + pwd + " ";
		srcStr += "dbname=" + dbname + " ";
		srcStr += "host=" + host + " ";
		srcStr += "port=" + port + "\"";
		return srcStr;

	}

}
