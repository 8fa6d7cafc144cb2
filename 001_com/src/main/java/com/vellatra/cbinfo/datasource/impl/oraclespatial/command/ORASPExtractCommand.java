/*
 * Exports the features of the configured table that fall inside a world-coordinate window by
 * running ogr2ogr against an OCI source. execute merges the ogr2ogr input metadata with the
 * caller's row and fills in the source string, the target layer name and a SQL query. The query is
 * built from the endpoint SRID and the row's min/max x/y ordinates, and the process return code
 * comes back as a one-column result.
 */
package com.vellatra.cbinfo.datasource.impl.oraclespatial.command;

import com.vellatra.cbinfo.datasource.impl.database.DBContext;
import com.vellatra.cbinfo.datasource.impl.database.command.DBCommand;
import com.vellatra.cbinfo.datasource.impl.oraclespatial.ORASPContext;
import com.vellatra.cbinfo.datasource.impl.oraclespatial.ORASPEndpoint;
import com.vellatra.cbinfo.datasource.util.Ogr2ogrUtil;
import com.vellatra.jdaf.pcollection.Column;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.rowstorage.server.PConnection;

import java.math.BigDecimal;

public class ORASPExtractCommand extends DBCommand
{

  /*------------------------------------------------------------------------*\
  |*                                CONSTRUCTORS                            *|
  \*------------------------------------------------------------------------*/
  public ORASPExtractCommand() throws Exception
  {
    super("extract");
  }
  
  /*------------------------------------------------------------------------*\
  |*                               INTERFACES IMPLEMATATIONS               *|
  \*------------------------------------------------------------------------*/
  public void remove()
  {

  }
  
  public String getDescription()
  {
    return null;
  }

  public Object execute(PConnection connection,DBContext context,PCollection input) throws Exception
  {
    // Execute ogr2ogr
    Ogr2ogrUtil ogr2ogrUtil = new Ogr2ogrUtil();
    // Row.compose puts the ogr2ogr parameter columns next to the caller's columns, so source_name,
    // nln and sql can be set on the same row that runOgr2ogr receives.
    Row extra = ogr2ogrUtil.getInputRowMetadata().createRow();
    Row inputRow = Row.compose(extra, input.toRow());
    String src = getSourceString((ORASPContext) context);
    inputRow.column("source_name").set(src);
    inputRow.column("nln").set(context.getTableName());
    // The input must be a Row holding min_x_wc, min_y_wc, max_x_wc and max_y_wc, or the cast or
    // the ordinate parsing fails.
    inputRow.column("sql").set(getSqlString((ORASPContext) context,(Row) input));
    int rc = ogr2ogrUtil.runOgr2ogr(inputRow);

    // Output row
    Column result = new Column(new ColumnMetadata("returncode",3));
    result.set(rc);
    return result;
  }
  
  /*------------------------------------------------------------------------*\
  |*                               HELPERS                                  *|
  \*------------------------------------------------------------------------*/
  private String getSourceString(ORASPContext context)
  {
    ORASPEndpoint endpoint = (ORASPEndpoint) context.getEndpoint();
    String user = endpoint.getUser();
    String pwd = endpoint.getPassword();
    String tns = endpoint.getTnsName();
    String table = context.getTableName();
    // Example: user u, password p, TNS name db1 and table roads give OCI:u/p@db1:roads; with no
    // TNS name the result is OCI:u/p:roads.
    String srcStr = "OCI:" +user +"/" +pwd +(tns != null ? "@" +tns : "") +":" +table;
    return srcStr;
  }
  
  private String getSqlString(ORASPContext context,Row inputRow)
  {
    ORASPEndpoint endpoint = (ORASPEndpoint) context.getEndpoint();
    int srid = endpoint.getSrid();
    String xmin = getOrdinate(inputRow, "min_x_wc");
    String ymin = getOrdinate(inputRow, "min_y_wc");
    String xmax = getOrdinate(inputRow, "max_x_wc");
    String ymax = getOrdinate(inputRow, "max_y_wc");
    String window = xmin +", " +ymin +", " +xmax +", " +ymax;

    String columns = context.getTableColumnList();
    // With an explicit column list, the geometry column is prepended under the context's geometry
    // alias. Otherwise table.* is used, qualified by the bare table name even when a schema is
    // set.
    if ( columns != null && !columns.trim().equals("")) columns = context.getTableGeoColumn() +" as " +context.getGeometryColumn() +", " +columns;
    else columns = context.getTableName() +".*";

    String sql = "select " + columns;
    String table = null;
    if ( context.getTableSchema() != null ) table = context.getTableSchema()+"."+context.getTableName();
    else table = context.getTableName();
    sql = sql +" from " +table;
    // The spatial condition is sdo_filter in window mode against a rectangle geometry built from
    // the four ordinates and the endpoint SRID.
    sql = sql +" where "
      +"(sdo_filter"
      +"("+context.getTableGeoColumn()+", "
      +"mdsys.sdo_geometry ("
      +"2003, "
      +srid +", "
      +"null, "
      +"mdsys.sdo_elem_info_array(1,1003,3),"
      +"mdsys.sdo_ordinate_array("
      + window
      + ")), "
      +"'querytype=window') = 'TRUE'" // end sdo_filter
      +")"
        ;
    if ( context.getTableFilter() != null && !context.getTableFilter().equals("") ) sql = sql + " and (" + context.getTableFilter() + ")";
    return sql;
  }

  private static String getOrdinate(Row inputRow, String name)
  {
    // BigDecimal keeps scientific notation out of the SQL: a value printed as 6.110298E6 becomes
    // 6110298. Blank or non-numeric text throws NumberFormatException.
    return new BigDecimal(inputRow.column(name).toString().trim()).toPlainString();
  }
   
}
