/*
 * Reads the context's table without spatial limits; the SQL is rebuilt on every call and handed to
 * the generic SQL command for iteration or execution.
 */
package com.vellatra.cbinfo.datasource.impl.postgis.command;

import com.vellatra.cbinfo.datasource.impl.database.DBContext;
import com.vellatra.cbinfo.datasource.impl.database.command.DBSqlCommand;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.rowstorage.server.PConnection;

public class PGReadCommand extends DBSqlCommand{

	public PGReadCommand()throws Exception
	{
		super("read",null);
	}

	public Iterator createIterator(PConnection pcon, DBContext context, PCollection input) throws Exception
	{
		return super.createIterator(pcon,context,input,createSql(context));
	}

	public Object execute(PConnection pcon, DBContext context, PCollection input) throws Exception
	{
		return super.execute(pcon, context, input,createSql(context));
	}
	

	private String createSql(DBContext context){
		String columns = context.getTableColumnList();
		if (columns == null || columns.trim().equals("")) columns  = "*";

		String sql = "select " + columns;

		// A non-null schema qualifies the table; with schema public, table roads, no column list
		// and filter kind='A', the result is select * from public.roads where kind='A'.
		String table = (context.getTableSchema()!=null ? (context.getTableSchema() + "." + context.getTableName()) : context.getTableName()) ;

		sql += " from " + table;

		// A null or empty filter leaves the where clause off entirely.
		if (context.getTableFilter() != null && !context.getTableFilter().equals("")){
			sql += " where " + context.getTableFilter();
		}

		return sql;
	}



}
