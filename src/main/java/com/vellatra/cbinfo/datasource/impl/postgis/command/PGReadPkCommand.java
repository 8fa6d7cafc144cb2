/*
 * Reads the record whose oid equals the oid column of the input row, optionally narrowed by the
 * table filter, building the SQL per call and handing it to the generic SQL command.
 */
package com.vellatra.cbinfo.datasource.impl.postgis.command;

import com.vellatra.cbinfo.datasource.impl.database.DBContext;
import com.vellatra.cbinfo.datasource.impl.database.command.DBSqlCommand;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.rowstorage.server.PConnection;

public class PGReadPkCommand extends DBSqlCommand{

	private static final String OID = "oid";
	
	public PGReadPkCommand()throws Exception
	{
		super("read-pk",null);
	}

	public Iterator createIterator(PConnection pcon, DBContext context, PCollection input) throws Exception
	{
		// The input must be a Row carrying an oid column.
		return super.createIterator(pcon,context,input,createSql(context,((Row)input).column(OID).toLong()));
	}

	public Object execute(PConnection pcon, DBContext context, PCollection input) throws Exception
	{
		return super.execute(pcon, context, input,createSql(context,((Row)input).column(OID).toLong()));
	}
	

	private String createSql(DBContext context, long oid){
		String columns = context.getTableColumnList();
		if (columns == null || columns.trim().equals("")) columns  = "*";

		String sql = "select " + columns;

		String table = (context.getTableSchema()!=null ? (context.getTableSchema() + "." + context.getTableName()) : context.getTableName()) ;

		sql += " from " + table;
		
		// The oid is inlined as a number; for oid 42 and filter kind='A' the SQL is select * from
		// roads where (oid=42) and (kind='A').
		sql += " where (oid=" + oid + ")";

		if (context.getTableFilter() != null && !context.getTableFilter().equals("")){
			sql += " and (" + context.getTableFilter() + ")" ;
		}

		return sql;
	}



}
