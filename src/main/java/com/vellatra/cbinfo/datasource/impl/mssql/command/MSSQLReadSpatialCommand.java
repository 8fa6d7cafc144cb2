/*
 * Builds and runs a bounding-box read on a SQL Server table under the command name read-spatial;
 * createIterator and execute both pass the statement from createSql to DBSqlCommand. The statement
 * keeps rows whose geo column intersects a rectangle written with bracketed placeholders and the
 * endpoint's SRID. The context filter, if any, further restricts those rows.
 */
package com.vellatra.cbinfo.datasource.impl.mssql.command;

import com.vellatra.cbinfo.datasource.impl.database.DBContext;
import com.vellatra.cbinfo.datasource.impl.database.command.DBSqlCommand;
import com.vellatra.cbinfo.datasource.impl.mssql.MSSQLContext;
import com.vellatra.cbinfo.datasource.impl.mssql.MSSQLEndpoint;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.rowstorage.server.PConnection;

public class MSSQLReadSpatialCommand extends DBSqlCommand
{
  public MSSQLReadSpatialCommand() throws Exception
  {
    super("read-spatial",null);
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
    // The casts require an MSSQL context whose endpoint is an MSSQLEndpoint; any other types throw
    // ClassCastException.
    MSSQLContext mssqlcontext=(MSSQLContext)context;
    MSSQLEndpoint endpoint=(MSSQLEndpoint)mssqlcontext.getEndpoint();

    String columns = context.getTableColumnList();
    if (columns==null || columns.trim().equals(""))
      columns="*";

    String sql="select "+columns;
    String table=context.getTableSchema()!=null?(context.getTableSchema()+"."+context.getTableName()):context.getTableName();
    sql+=" from "+table;

    // The optional index hint goes directly after the table name, before the where clause.
    if (mssqlcontext.getSpatialindex()!=null && !mssqlcontext.getSpatialindex().trim().equals(""))
    {
      sql+=" WITH(INDEX("+mssqlcontext.getSpatialindex()+"))";
    }

    // the bracketed placeholders are substituted with the bounding box coordinates later
    sql+=" where (" +context.getTableGeoColumn()+".STIntersects(geometry::STGeomFromText('POLYGON(("+
           "[min_x_wc] [min_y_wc],"+
           "[max_x_wc] [min_y_wc],"+
           "[max_x_wc] [max_y_wc],"+
           "[min_x_wc] [max_y_wc],"+
           "[min_x_wc] [min_y_wc]))',"+endpoint.getSrid()+"))=1)";

    // The rectangle lists four corners and repeats the first to close the ring; the context filter
    // is ANDed in parentheses so its own OR terms cannot widen the spatial match.
    if (context.getTableFilter()!= null && ! context.getTableFilter().equals(""))
      sql+=" and (" + context.getTableFilter()+")";

    return sql;
  }


}
