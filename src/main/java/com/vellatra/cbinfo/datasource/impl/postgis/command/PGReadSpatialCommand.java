/*
 * Reads rows from a PostGIS table inside a bounding box. createSql selects the configured columns,
 * or *, from the optionally schema-qualified table, adding PGUtil's spatial where clause and the
 * table filter. Both createIterator and execute hand that SQL to the inherited SQL command.
 * createIterator also wraps a non-empty result in a SpatialSearchSingleIterator that tests
 * "intersects" against the box polygon.
 */
package com.vellatra.cbinfo.datasource.impl.postgis.command;

import com.vellatra.cbinfo.datasource.impl.database.DBContext;
import com.vellatra.cbinfo.datasource.impl.database.command.DBSqlCommand;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.datasource.iterators.SpatialSearchSingleIterator;
import com.vellatra.cbinfo.datasource.util.SpatialUtil;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.rowstorage.server.PConnection;
import com.vividsolutions.jts.geom.Geometry;

public class PGReadSpatialCommand extends DBSqlCommand {

    public PGReadSpatialCommand()
    throws Exception {
        super("read-spatial", null);
        setUseBindExpr(false);
    }

    public Iterator createIterator(PConnection pcon, DBContext context, PCollection input)
    throws Exception {
        Iterator iter = super.createIterator(pcon, context, input, createSql(context));
        Row inputRow = input.toRow();
        // The geometric test runs only when the query returned rows and the input row has
        // MIN_X_WC. The other three bound columns are then read as well and must parse as doubles.
        if(iter != null && iter.hasNext() && inputRow != null && inputRow.columnExists("MIN_X_WC")){

	        SpatialUtil su = new SpatialUtil();
	        
	        double x1 = Double.parseDouble(inputRow.column("MIN_X_WC").toString());
	        double x2 = Double.parseDouble(inputRow.column("MAX_X_WC").toString());
	        double y1 = Double.parseDouble(inputRow.column("MIN_Y_WC").toString());
	        double y2 = Double.parseDouble(inputRow.column("MAX_Y_WC").toString());
	
	        // The ring runs from (minX,minY) round the corners and back to close. For example, x
	        // 0..10 and y 0..5 give POLYGON((0.0 0.0,0.0 5.0,10.0 5.0,10.0 0.0,0.0 0.0)).
	        String wkt = "POLYGON((" + x1 + " " + y1 + "," + x1 + " " + y2 + "," + x2 + " " + y2 + "," + x2 + " " + y1 + "," + x1 + " " + y1 + "))";
	
	        Geometry selectorGeo = su.getWktReader().read(wkt);

	        iter = new SpatialSearchSingleIterator(selectorGeo, iter, "intersects", null, false, -1L);
	        
        }
        
        return iter;
    }

    public Object execute(PConnection pcon, DBContext context, PCollection input)
    throws Exception {
        return super.execute(pcon, context, input, createSql(context));
    }



    private String createSql(DBContext context) {
        String result = null;


        String columns = context.getTableColumnList();
        if (columns == null || columns.trim().equals(""))
            columns = "*";
        String sql = "select " + columns;
  

        String table = context.getTableSchema() != null ? context.getTableSchema() + "." + context.getTableName() : context.getTableName();
        sql = sql + " from " + table;

        result = sql;

        String constraints = PGUtil.getSpatialConstraint(context);
        result = result + (constraints != null ? constraints : "");

        // A filter such as "kind = 'road'" is appended as " and (kind = 'road')".
        if (context.getTableFilter() != null && !context.getTableFilter().equals("")){
            result = result + " and (" + context.getTableFilter() + ")";
        }

        return result;
    }

}
