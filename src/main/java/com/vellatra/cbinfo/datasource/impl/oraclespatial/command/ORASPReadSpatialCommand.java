/*
 * Window query for Oracle Spatial tables. It uses the same column and table logic as the plain
 * read, adds an sdo_filter condition on the table's geometry column against a rectangle in the
 * endpoint SRID, and adds any table filter. The rectangle's ordinates are written as the bracketed
 * names [min_x_wc], [min_y_wc], [max_x_wc] and [max_y_wc], matching the input row columns the test
 * programs supply; this class does not replace them itself.
 */
package com.vellatra.cbinfo.datasource.impl.oraclespatial.command;

import com.vellatra.cbinfo.datasource.impl.database.DBContext;
import com.vellatra.cbinfo.datasource.impl.database.command.DBSqlCommand;
import com.vellatra.cbinfo.datasource.impl.oraclespatial.ORASPContext;
import com.vellatra.cbinfo.datasource.impl.oraclespatial.ORASPEndpoint;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.rowstorage.server.PConnection;

public class ORASPReadSpatialCommand extends DBSqlCommand
{

  /*------------------------------------------------------------------------*\
  |*                                CONSTRUCTORS                            *|
  \*------------------------------------------------------------------------*/
  public ORASPReadSpatialCommand() throws Exception
  {
    super("read-spatial",null);
  }

  /*------------------------------------------------------------------------*\
  |*                               INTERFACES IMPLEMATATIONS               *|
  \*------------------------------------------------------------------------*/
  // createIterator
  public Iterator createIterator(PConnection pcon,DBContext context, PCollection input) throws Exception
  {
    return super.createIterator(pcon,context, input, createSql(context));
  }

  // execute row or rowlist
  public Object execute(PConnection pcon,DBContext context, PCollection input) throws Exception
  {
    // The input row is handed on with SQL that still holds the bracketed names.
    return super.execute(pcon,context, input, createSql(context));
  }

  /*------------------------------------------------------------------------*\
  |*                               HELPERS                                  *|
  \*------------------------------------------------------------------------*/
  private String createSql(DBContext context)
  {
    String columns = context.getTableColumnList();
    // With an explicit list the geometry column is not added, unlike in the extract command.
    if ( columns == null || columns.trim().equals("")) columns = context.getTableName() +".*";
    String sql = "select " + columns;
    String table = null;
    if ( context.getTableSchema() != null ) table = context.getTableSchema()+"."+context.getTableName();
    else table = context.getTableName();

    sql = sql +" from " +table;
    // The spatial test is parenthesised and always present, so a filter is always joined with and.
    sql = sql +" where (" +getWhereString(context) +") ";
    if ( context.getTableFilter() != null && !context.getTableFilter().equals("") ) sql = sql + " and (" + context.getTableFilter() + ")";
    return sql;
  }

  private String getWhereString(DBContext context)
  {
    // The context must be an ORASPContext and its endpoint an ORASPEndpoint, or these casts throw
    // ClassCastException.
    ORASPEndpoint endpoint = (ORASPEndpoint) ((ORASPContext) context).getEndpoint();
    int srid = endpoint.getSrid();
    // Example: with SRID 25832 and geometry column shape, the text starts sdo_filter(shape,
    // mdsys.sdo_geometry (2003, 25832, null, ...) and ends 'querytype=window') = 'TRUE'.
    String where =
        "sdo_filter" +
        "(" +context.getTableGeoColumn() +", " +
        "mdsys.sdo_geometry (" +
        "2003, " +srid +", " +
        "null, " +
        "mdsys.sdo_elem_info_array(1,1003,3)," +
        "mdsys.sdo_ordinate_array([min_x_wc], [min_y_wc], [max_x_wc], [max_y_wc])), " +
        "'querytype=window') = 'TRUE'"
    ;
    return where;
  }


}
