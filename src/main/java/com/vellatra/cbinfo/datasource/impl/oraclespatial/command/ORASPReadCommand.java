/*
 * Plain table read for Oracle Spatial. Both entry points build the same select from the context's
 * column list, schema, table and filter, and pass it with the input to the matching DBSqlCommand
 * overload.
 */
package com.vellatra.cbinfo.datasource.impl.oraclespatial.command;

import com.vellatra.cbinfo.datasource.impl.database.DBContext;
import com.vellatra.cbinfo.datasource.impl.database.command.DBSqlCommand;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.rowstorage.server.PConnection;

public class ORASPReadCommand extends DBSqlCommand
{

  /*------------------------------------------------------------------------*\
  |*                                CONSTRUCTORS                            *|
  \*------------------------------------------------------------------------*/
  public ORASPReadCommand() throws Exception
  {
    super("read",null);
  }

  /*------------------------------------------------------------------------*\
  |*                               INTERFACES IMPLEMATATIONS               *|
  \*------------------------------------------------------------------------*/
  // createIterator
  public Iterator createIterator(PConnection pcon,DBContext context, PCollection input) throws Exception
  {
    // The input is passed through unchanged; the SQL itself does not use it.
    return super.createIterator(pcon,context, input, createSql(context));
  }

  // execute row or rowlist
  public Object execute(PConnection pcon,DBContext context, PCollection input) throws Exception
  {
    return super.execute(pcon,context, input, createSql(context));
  }

  /*------------------------------------------------------------------------*\
  |*                               HELPERS                                  *|
  \*------------------------------------------------------------------------*/
  private String createSql(DBContext context)
  {
    String columns = context.getTableColumnList();
    // A blank list falls back to table.* qualified by the bare table name.
    if ( columns == null || columns.trim().equals("")) columns = context.getTableName() +".*";
    String sql = "select " + columns;
    String table = null;
    if ( context.getTableSchema() != null ) table = context.getTableSchema()+"."+context.getTableName();
    else table = context.getTableName();
    sql = sql +" from " +table;
    // Example: schema gis, table roads, no columns and filter type=1 give select roads.* from
    // gis.roads where type=1; the filter is not parenthesised here.
    if ( context.getTableFilter() != null && !context.getTableFilter().equals("") ) sql = sql + " where " + context.getTableFilter();
    return sql;
  }

}
