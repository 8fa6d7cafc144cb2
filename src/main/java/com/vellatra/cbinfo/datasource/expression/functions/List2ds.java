/*
 * Builds an in-memory dataset from a column description and a flat list of values. The first
 * argument names the columns as name:type pairs separated by commas. The remaining arguments fill
 * the rows column by column, and a new row starts after each full set. If any column has type
 * geometry, the result is a MEMSpatialIterator on the first such column; otherwise it is a plain
 * MEMIterator.
 */
package com.vellatra.cbinfo.datasource.expression.functions;

import com.vellatra.cbinfo.datasource.impl.memory.MEMIterator;
import com.vellatra.cbinfo.datasource.impl.memory.MEMSpatialIterator;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.pcollection.Column;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vividsolutions.jts.geom.Geometry;

import java.sql.Timestamp;

public class List2ds extends AbstractDatasourceFunction {

    public List2ds() {
        super("List2DS");
    }

    public List2ds(String name) {
        super(name);
    }

    @Override
    public Object evaluateUserdefined(Object[] parm, ValueInterface v) throws ExprException {
        validate(parm, 1, "rowmetadata [, colvalue1 ...]");
        try {

            String[] colNames = ((String)parm[0]).split(",");
            String geometryColumn = null;

            RowMetadata rm = new RowMetadata(0);

            // column types: 1 = boolean, 2 = number, 5 = string, 6 = timestamp, 9 = geometry
            for (String col : colNames) {
                // Names are trimmed and lower-cased, and empty entries, such as the one after a
                // trailing comma, are skipped.
                col = col.trim().toLowerCase();
                if (col.equals("")) {
                    continue;
                }
                String[] colPart = col.split(":");
                String name = colPart[0];
                // A missing or unknown type falls back to string, so both name and name:text
                // produce a string column.
                String type = (colPart.length > 1 ? colPart[1] : "string");

                if (type.equals("number")) {
                    rm.add(new ColumnMetadata(name, 2));
                } 
                else if (type.equals("geometry")) {
                    // Only the first geometry column becomes the spatial column; later ones are
                    // still stored as geometry.
                    if(geometryColumn == null){
                        geometryColumn = name;
                    }
                    rm.add(new ColumnMetadata(name, 9));
                }
                else if (type.equals("boolean")) {
                    rm.add(new ColumnMetadata(name, 1));
                }
                else if (type.equals("timestamp")) {
                    rm.add(new ColumnMetadata(name, 6));
                }
                else {
                    rm.add(new ColumnMetadata(name, 5));
                }
            }

            RowList rl = rm.createRowList();

            // Values start at index 1 because index 0 holds the column description.
            int i = 1;

            // Rows are filled left to right. With string columns a and b and values x, y, z, the
            // second row gets a = z and b is left unset. The size check keeps an empty column list
            // from looping without ever advancing i.
            while(i < parm.length && rm.size() > 0){
                Row r = rl.createRow();
                for(int h = 0; h < rm.size() && i < parm.length; h++, i++){
                    Column c = r.column(h);

                    // Each value is cast to its column's Java type, so a number column needs a
                    // Double. A value of the wrong type raises ClassCastException, which is
                    // reported through throwException.
                    switch(rm.column(h).getType().getIndex()){
                        case 1 : c.set((Boolean)parm[i]);break;
                        case 2 : c.set((Double)parm[i]);break;
                        case 9 : c.set((Geometry)parm[i]);break;
                        case 6 : c.set((Timestamp)parm[i]);break;
                        default : c.set((String)parm[i]);break;
                    }
                }
            }            

            Iterator iter = null;

            if(geometryColumn != null){
                iter = new MEMSpatialIterator(rl,geometryColumn,true);
            }
            else{
                iter = new MEMIterator(rl,true);
            }

            return iter;
        }
        catch (Exception e) {
            return throwException(null, e);
        }
    }
}
