/*
 * Exports a SQL Server table with ogr2ogr through a temporary OGR VRT file that reads the table
 * over ODBC. getSourceString writes the VRT into the cbinfo.temp.dir directory. The VRT names the
 * ODBC source, a select statement that returns the geometry as WKT, the geometry type and the
 * endpoint's SRID. execute passes the file path to Ogr2ogrUtil as the source, sets the where
 * clause and layer name, runs ogr2ogr and then deletes the file. No bounding-box criteria are
 * added here.
 */
package com.vellatra.cbinfo.datasource.impl.mssql.command;

import com.vellatra.cbinfo.datasource.impl.database.DBContext;
import com.vellatra.cbinfo.datasource.impl.database.DBEndpoint;
import com.vellatra.cbinfo.datasource.impl.database.command.DBCommand;
import com.vellatra.cbinfo.datasource.impl.mssql.MSSQLContext;
import com.vellatra.cbinfo.datasource.impl.mssql.MSSQLEndpoint;
import com.vellatra.cbinfo.datasource.util.Ogr2ogrUtil;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.jdaf.global.StringUtil;
import com.vellatra.jdaf.pcollection.Column;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.rowstorage.server.PConnection;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

public class MSSQLExtractCommand_old extends DBCommand {
  public MSSQLExtractCommand_old() throws Exception {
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
    // Same substitution as in getWhereString below: quoted '[name]' placeholders become escaped
    // literals, and the rest go through replaceParameters.
    String where = getWhereString(context, r);

    Ogr2ogrUtil ogr2ogrUtil = new Ogr2ogrUtil();

    Row extra = ogr2ogrUtil.getInputRowMetadata().createRow();
    Row inputRow = Row.compose(extra, input.toRow());

    // add vrt as sourcename
    String vrtFilename = getSourceString(context);
    // The source is the VRT file's absolute path; the file is created by getSourceString and
    // deleted after the run.
    inputRow.column("source_name").set(vrtFilename);

    // add where-statement
    if (where != null && !where.equals(""))
      inputRow.column("where").set("\"" + where + "\"");

    // add table filter to where
    String filter = context.getTableFilter();
    // With a table filter, the where column is overwritten with both clauses joined; for example,
    // a=1 and filter b=2 give "(a=1) AND (b=2)", and the filter alone replaces an empty where.
    if (filter != null && !filter.equals("")) {
      if (where != null && !where.equals(""))
        inputRow.column("where").set("\"(" + where + ") AND (" + filter + ")\"");
      else
        inputRow.column("where").set("\"" + filter + "\"");
    }

    // add source names
    inputRow.column("layers").set(context.getTableName());

    int rc = ogr2ogrUtil.runOgr2ogr(inputRow);
    Column result = new Column(new ColumnMetadata("returncode", 3));
    result.set(rc);

    // The VRT file is removed once ogr2ogr has returned.
    File f = new File(vrtFilename);
    if (f.exists()) {
      f.delete();
    }

    return result;
  }

  private String getWhereString(DBContext context, Row r) {
    String where = context.getWhere();
    if (where != null) {
      // a quoted parameter ('[name]') gets its value as a string literal
      for (int i = 0; r != null && i < r.size(); i++) {
        if (r.column(i).getName() != null && r.column(i).toString() != null) {
          where = StringUtil.replaceAllIgnoreCase(where, "'[" + r.column(i).getName() + "]'",
              "'" + r.column(i).toString().replace("'", "''") + "'");
        }
      }
      where = StringUtil.replaceParameters(where, r, "[", "]");
    }

    return where;
  }

  /**
   * Writes the VRT description to a new temp file and returns its absolute path; the context must
   * be an MSSQLContext and the endpoint an MSSQLEndpoint.
   */
  private String getSourceString(DBContext context) throws Exception {
    DBEndpoint endpoint = (DBEndpoint) context.getEndpoint();
    // The file name starts with the datasource name and an underscore and ends in .vrt.
    File vrtFile = File.createTempFile(context.getDatasourceName() + "_", ".vrt", new File(GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.temp.dir")));
    MSSQLContext sqlContext = (MSSQLContext) context;
    String uid = endpoint.getUser();
    String pwd = endpoint.getPassword();


    // find all columns and remove the geometry-column
    String columns = context.getTableColumnList();
    // The geometry column is dropped from the configured list so that it can be re-added as WKT;
    // for example, "id, name, geom" with geometry column geom becomes "id,name".
    if (columns != null) {
      //Ensure that the geometry-column is not in the list
      String[] cols = columns.split(",");
      String geomCol = context.getTableGeoColumn();
      String colsTemp = "";
      for (int i = 0; i < cols.length; i++) {
        String col = cols[i].trim();
        if (!col.equals(geomCol.trim())) {
          colsTemp += col + ",";
        }
      }

      // Strips the trailing commas left by the loop above.
      while (colsTemp.endsWith(","))
        colsTemp = colsTemp.substring(0, colsTemp.lastIndexOf(","));

      columns = colsTemp;
    }

    String geomField = context.getTableGeoColumn();
    if (columns != null && !columns.trim().equals("")) {
      // For a non-empty list, the geometry is selected as geoColumn.STAsText() under the context's
      // geometry column alias, giving for example "id,name,geom.STAsText() as shape", and the VRT
      // geometry field then refers to that alias.
      columns += "," + context.getTableGeoColumn() + ".STAsText()" + " as " + context.getGeometryColumn();
      geomField = context.getGeometryColumn();
    } else {
      // A missing or empty list selects all columns, and the geometry field stays the table's own
      // geometry column.
      columns = "*";
    }

    // columns (opt)
    String sql = "select " + columns;

    // table
    sql += " from " + context.getTableName();

    // filter
    if (context.getTableFilter() != null && !context.getTableFilter().equals("")) {
      sql += " where " + context.getTableFilter();
    }

    // geometrytype (opt)
    String geometryType = sqlContext.getGeomType() != null ? sqlContext.getGeomType() : "wkbUnknown";

    FileWriter outFile = new FileWriter(vrtFile);
    PrintWriter output = new PrintWriter(outFile);

    try {
      output.println("<ogrvrtdatasource><ogrvrtlayer name=\"" + context.getTableName() + "\">");
      // The ODBC source is written as user/password@DSN, using the DSN stored on the
      // MSSQLEndpoint.
      output.println("<srcdatasource>odbc:" + uid + "/" + pwd + "@" + ((MSSQLEndpoint) endpoint).getOdbcDsn() + "</srcdatasource>");
      output.println("<srcsql>" + sql + "</srcsql>");
      output.println("<geometrytype>" + geometryType + "</geometrytype>");
      // The layer SRS comes from the endpoint's SRID; for example, SRID 4326 gives epsg:4326.
      output.println("<layersrs>epsg:" + endpoint.getSrid() + "</layersrs>");

      // geometrycolumn
      output.println("<geometryfield encoding=\"wkt\" field=\"" + geomField + "\"" + "/>");

      output.println("</ogrvrtlayer>");
      output.println("</ogrvrtdatasource>");
    } finally {
      // Closing the PrintWriter also closes the FileWriter beneath it, so the VRT is complete on
      // disk before its path is returned.
      output.close();
    }

    return vrtFile.getAbsolutePath();

  }
}
