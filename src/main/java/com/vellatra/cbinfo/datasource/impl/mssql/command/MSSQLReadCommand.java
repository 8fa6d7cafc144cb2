/*
 * Runs a plain read of the context's table through DBSqlCommand under the command name read. Both
 * createIterator and execute build the same select statement from the context and hand it to the
 * superclass.
 */
package com.vellatra.cbinfo.datasource.impl.mssql.command;

import com.vellatra.cbinfo.datasource.impl.database.DBContext;
import com.vellatra.cbinfo.datasource.impl.database.command.DBSqlCommand;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.rowstorage.server.PConnection;

public class MSSQLReadCommand extends DBSqlCommand
{
  public MSSQLReadCommand() throws Exception
  {
    super("read",null);
  }


  @Override
  public Iterator createIterator(PConnection pcon, DBContext context, PCollection pcin)
                           throws Exception
  {
    return super.createIterator(pcon, context, pcin, createSql(context));

  }

  @Override
  public Object execute(PConnection pcon, DBContext context, PCollection pcin)
      throws Exception
  {
    return super.execute(pcon, context, pcin, createSql(context));
  }

  private String createSql(DBContext context)
  {
    // A null or blank column list selects every column.
    String columns = context.getTableColumnList();
    if (columns==null || columns.trim().equals(""))
      columns="*";

    String sql="select "+columns;
    String table=context.getTableSchema()!=null?(context.getTableSchema()+"."+context.getTableName()):context.getTableName();
    sql+=" from "+table;

    // The filter becomes the whole where clause; example: columns "id,name", schema dbo, table
    // roads and filter "id>5" give "select id,name from dbo.roads where id>5".
    if (context.getTableFilter()!= null && !context.getTableFilter().equals(""))
      sql+=" where " + context.getTableFilter();

    return sql;
  }

}
