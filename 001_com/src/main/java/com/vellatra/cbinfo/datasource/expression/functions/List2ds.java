/*
 * Turns inline argument values into an in-memory dataset. The first argument lists columns as
 * "name:type" separated by commas, and that list becomes a RowMetadata. The remaining arguments
 * fill rows left to right, one value per column, and each value is cast to its column's type. If
 * any column is a geometry, the rows are returned through MEMSpatialIterator; otherwise through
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

public class List2ds extends AbstractDatasourceFunction
{
    public List2ds() {super("List2DS");}
    public List2ds(String name) {super(name);}
    public Object evaluateUserdefined(Object parm[], ValueInterface v) throws ExprException
    {
        // Only the metadata string is required, so "a,b" with no further arguments yields an empty
        // dataset with two string columns.
        validate(parm, 1, "rowmetadata [, colvalue1 ...]");
        try
        {
            //----- Create metadata
            String[] colNames = ((String)parm[0]).split(",");
            String geometryColumn = null;
            RowMetadata rm = new RowMetadata(0);
            for (String col : colNames)
            {
                // Names and types are trimmed and lower-cased, and empty entries such as a
                // trailing comma are dropped; a column without ":type" defaults to string, and any
                // unknown type also falls back to string.
                col = col.trim().toLowerCase();
                if (col.equals("")) continue;
                String[] colPart = col.split(":");
                String name = colPart[0];
                String type = colPart.length>1?colPart[1]:"string";
                if (type.equals("number"))
                {
                    rm.add(new ColumnMetadata(name, 2));
                }
                else if (type.equals("geometry"))
                {
                    // Only the first geometry column becomes the spatial column of the iterator;
                    // later geometry columns are still added as ordinary columns.
                    if (geometryColumn==null)
                        geometryColumn = name;
                    rm.add(new ColumnMetadata(name, 9));
                }
                else if (type.equals("boolean"))
                    rm.add(new ColumnMetadata(name, 1));
                else if (type.equals("timestamp"))
                    rm.add(new ColumnMetadata(name, 6));
                else
                    rm.add(new ColumnMetadata(name, 5));
            }

            //----- Create input
            RowList rl = rm.createRowList();
            // Values are consumed in row-major order: with "a,b:number" and arguments "x", 1.0,
            // "y", 2.0, the first row gets x and 1.0, the second y and 2.0. When the value count
            // is not a multiple of the column count, the last row is only partly set.
            for (int i=1; i<parm.length;)
            {
                Row r = rl.createRow();

                //----- Fill the row
                for (int h=0; h<rm.size() && i<parm.length; i++, h++)
                {
                    Column c = r.column(h);
                    // The cast is chosen by the column's type index, using the same numbers given
                    // to ColumnMetadata above, so a number column needs a Double and a geometry
                    // column needs a JTS Geometry argument.
                    switch (rm.column(h).getType().getIndex())
                    {
                        case 1 : c.set((Boolean)parm[i]); break;
                        case 2 : c.set((Double)parm[i]); break;
                        case 6 : c.set((Timestamp)parm[i]); break;
                        case 9 : c.set((Geometry)parm[i]); break;
                        default: c.set((String)parm[i]); break;
                    }
                }
            }

            //----- Create iterator
            Iterator iter = null;
            if (geometryColumn!=null)
                iter = new MEMSpatialIterator(rl, geometryColumn, true);
            else
                iter = new MEMIterator(rl, true);
            return iter;
        }
        catch (Exception e) {return throwException(null, e);}
    }
}
