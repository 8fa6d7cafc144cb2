/*
 * Exports rows from a SQL Server table by running ogr2ogr through Ogr2ogrUtil, reading straight
 * from the server through an MSSQL connection string. execute merges the input row into ogr2ogr's
 * parameter row and then builds one where clause in order: the bounding-box intersection test,
 * ANDed with the configured where text after input-row substitution, then ANDed with the context's
 * table filter. Coordinates are checked as plain numbers before they go into SQL. The ogr2ogr
 * return code comes back in a single column named returncode.
 */
package com.vellatra.cbinfo.datasource.impl.mssql.command;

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

public class MSSQLExtractCommand extends DBCommand {
  public MSSQLExtractCommand() throws Exception {
    super("extract");
  }

  @Override
  public void remove() {
  }

  /**
   * @see com.vellatra.cbinfo.datasource.interfaces.Command#getDescription()
   */
  @Override
  public String getDescription() {
    return null;
  }

  /**
   * @see com.vellatra.cbinfo.datasource.interfaces.Command#execute(java.lang.Object, java.lang.Object, java.lang.Object)
   */
  @Override
  public Object execute(PConnection connection, DBContext context, PCollection input) throws Exception {
    Row r = (Row) input;
    String where = getWhereString(context, r);

    Ogr2ogrUtil ogr2ogrUtil = new Ogr2ogrUtil();

    Row extra = ogr2ogrUtil.getInputRowMetadata().createRow();
    // The input values are composed with a fresh row in ogr2ogr's parameter layout, so that
    // columns such as source_name, where and layers exist to be set.
    Row inputRow = Row.compose(extra, input.toRow());

    // Add source
    String src = getSourceString(context);
    inputRow.column("source_name").set(src);

    // Add where 
    // add spatial criteria from the bounding box to the where-statement
    String geoColumn = context.getTableGeoColumn();
    int srid = ((DBEndpoint) context.getEndpoint()).getSrid();
    String xmin = inputRow.column("min_x_wc").toString();
    String ymin = inputRow.column("min_y_wc").toString();
    String xmax = inputRow.column("max_x_wc").toString();
    String ymax = inputRow.column("max_y_wc").toString();
    
    // Only min_x_wc is checked; when it has a value, all four box values must pass
    // numericCoordinate or the command fails.
    if (xmin != null) {
      xmin = numericCoordinate(xmin);
      ymin = numericCoordinate(ymin);
      xmax = numericCoordinate(xmax);
      ymax = numericCoordinate(ymax);
      // For geometry column geom, box 0,0 to 10,5 and SRID 4326, this yields
      // geom.STIntersects(geometry::STGeomFromText('POLYGON((0 0,10 0,10 5,0 5,0 0))',4326)) = 1,
      // which is a closed ring of the box corners.
      String spatCriteria = geoColumn + ".STIntersects(geometry::STGeomFromText('POLYGON((" +
                xmin + " " + ymin + "," +
                xmax + " " + ymin + "," +
                xmax + " " + ymax + "," +
                xmin + " " + ymax + "," +
                xmin + " " + ymin + "))'," +
                srid + ")) = 1";

      if (where != null && !where.equals(""))
        where = "(" + spatCriteria + ") and (" + where + ")";
      else 
        where = spatCriteria;
    }

    // remove min/max x/y
    inputRow.column("min_x_wc").setNull();
    // Once folded into the where clause, the box values are cleared from the row, together with
    // min_x_wc above.
    inputRow.column("min_y_wc").setNull();
    inputRow.column("max_x_wc").setNull();
    inputRow.column("max_y_wc").setNull();

    // add table filter to where
    if (context.getTableFilter() != null && !context.getTableFilter().equals("")) {
      if (where != null && !where.equals(""))
        where = "(" + where + ") and (" + context.getTableFilter() + ")";
      else
        where = context.getTableFilter();
    }

    if (where != null && !where.equals("")) {
      // The final clause is wrapped in double quotes before it is stored in the where parameter
      // column.
      inputRow.column("where").set("\"" + where + "\"");
    }

    // add source names
    inputRow.column("layers").set(context.getTableName());

    // The exit code of the ogr2ogr run is returned as a one-column result.
    int rc = ogr2ogrUtil.runOgr2ogr(inputRow);
    Column result = new Column(new ColumnMetadata("returncode", 3));
    result.set(rc);

    return result;
  }

  /**
   * Accepts a value only if it parses as a finite double and consists solely of an optional sign,
   * digits and dots, and an optional exponent. For example, " 12.5 " returns "12.5", while "1,5",
   * "Infinity" or the hex form "0x1p3" fail. A null value becomes "" and fails too, and every
   * failure is rethrown with the raw value in the message.
   */
  private static String numericCoordinate(String value) throws Exception {
    String v = value == null ? "" : value.trim();
    try {
      double d = Double.parseDouble(v);
      if (Double.isNaN(d) || Double.isInfinite(d) || !v.matches("[-+]?[0-9.]+([eE][-+]?[0-9]+)?"))
        throw new NumberFormatException();
    } catch (NumberFormatException e) {
      throw new Exception("Invalid coordinate value '" + value + "'");
    }
    return v;
  }

  /**
   * Fills the context's where text from the input row and returns null when no where is
   * configured. Quoted placeholders '[name]' are replaced first, ignoring case, by the value as a
   * T-SQL literal with doubled single quotes, so O'Hara becomes 'O''Hara'. Any remaining [name]
   * placeholders are then passed to replaceParameters.
   */
  private String getWhereString(DBContext context, Row r) {
    String where = context.getWhere();
    if (where != null) {
      // a quoted parameter ('[name]') gets its value as a T-SQL string literal
      for (int i = 0; r != null && i < r.size(); i++) {
        // Columns with no name or a null value are left for replaceParameters.
        if (r.column(i).getName() != null && r.column(i).toString() != null) {
          where = StringUtil.replaceAllIgnoreCase(where, "'[" + r.column(i).getName() + "]'",
              "'" + r.column(i).toString().replace("'", "''") + "'");
        }
      }
      where = StringUtil.replaceParameters(where, r, "[", "]");
    }

    return where;
  }

  private String getSourceString(DBContext context) {
    DBEndpoint endpoint = (DBEndpoint) context.getEndpoint();
    String connect = endpoint.getConnect();
    String user = endpoint.getUser();
    String pwd = endpoint.getPassword();

    // The table is schema-qualified when a schema is configured, as in dbo.roads.
    String table = context.getTableSchema() != null ? context.getTableSchema() + "." + context.getTableName() : context.getTableName();
    String geoColumn = context.getTableGeoColumn();

    // The JDBC-style connect text is adapted for the driver; for example,
    // myhost:1433;databaseName=gis becomes myhost,1433;database=gis.
    connect = StringUtil.replaceAll(connect, ":", ",");
    connect = StringUtil.replaceAll(connect, "databaseName", "database");
    
    // The whole string is double-quoted and ends with Tables=table(geoColumn), which names the
    // table and its geometry column.
    String srcStr = "\"MSSQL:server=" + connect +
              ";uid=" + user + 
              ";pwd=" + pwd + 
              ";Integrated Security=false" +
              ";Tables=" + table +
              "(" + geoColumn + ")\"";
    return srcStr;
  }
  
}
