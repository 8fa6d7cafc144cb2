/*
 * Reads one row of an Oracle Spatial table by its Oracle rowid, taken from the rowid column of the
 * input Row. The select returns the geometry under the context's geometry alias, the configured
 * columns and the rowid itself, and any table filter narrows it further.
 */
package com.vellatra.cbinfo.datasource.impl.oraclespatial.command;

import com.vellatra.cbinfo.datasource.impl.database.DBContext;
import com.vellatra.cbinfo.datasource.impl.database.command.DBSqlCommand;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.rowstorage.server.PConnection;

public class ORASPReadPkCommand extends DBSqlCommand
{
  private static final String ROWID = "rowid";
  /*------------------------------------------------------------------------*\
  |*                                CONSTRUCTORS                            *|
  \*------------------------------------------------------------------------*/
  public ORASPReadPkCommand() throws Exception
  {
    super("read-pk",null);
  }

  /*------------------------------------------------------------------------*\
  |*                               INTERFACES IMPLEMATATIONS               *|
  \*------------------------------------------------------------------------*/
  // createIterator
  public Iterator createIterator(PConnection pcon,DBContext context, PCollection input) throws Exception
  {
    // The input must be a Row carrying a rowid column.
    return super.createIterator(pcon,context, input, createSql(context,((Row) input).column(ROWID).toString()));
  }

  // execute row or rowlist
  public Object execute(PConnection pcon,DBContext context, PCollection input) throws Exception
  {
    return super.execute(pcon,context, input, createSql(context,((Row) input).column(ROWID).toString()));
  }

  /*------------------------------------------------------------------------*\
  |*                               HELPERS                                  *|
  \*------------------------------------------------------------------------*/
  private String createSql(DBContext context,String rowid)
  {
    String columns = context.getTableColumnList();
    // Unlike the other readers, the default column list carries the schema prefix, e.g.
    // gis.roads.*.
    if ( columns == null || columns.trim().equals("")) columns = (context.getTableSchema() != null ? context.getTableSchema()+"." : "") +context.getTableName() +".*";
    // Example: geometry column shape, alias the_geom, schema gis, table roads and rowid AAAx give
    // select shape as the_geom, gis.roads.*, rowid from gis.roads where (rowid='AAAx').
    String sql = "select " +context.getTableGeoColumn() +" as " +context.getGeometryColumn() +", " +columns +", rowid";
    String table = null;
    if ( context.getTableSchema() != null ) table = context.getTableSchema()+"."+context.getTableName();
    else table = context.getTableName();
    sql = sql +" from " +table;
    // Quote escaping keeps the rowid inside its SQL literal
    String safeRowid = rowid == null ? null : rowid.replace("'", "''");
    // A null rowid is concatenated as the text null.
    sql = sql +" where (rowid='" +safeRowid +"')";
    // The filter is added in parentheses after and, so its own or terms stay grouped.
    if ( context.getTableFilter() != null && !context.getTableFilter().equals("") ) sql = sql + " and (" + context.getTableFilter() + ")";
    return sql;
  }

}
