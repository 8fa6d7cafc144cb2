/*
 * Turns a WKT string into a one-row in-memory spatial dataset. The text is parsed with the JTS WKT
 * reader from SpatialUtil and stored in a single geometry column named shape_wkt. That row list is
 * then wrapped in a MEMSpatialIterator that uses shape_wkt as its geometry column.
 */
package com.vellatra.cbinfo.datasource.expression.functions;

import com.vellatra.cbinfo.datasource.impl.memory.MEMSpatialIterator;
import com.vellatra.cbinfo.datasource.util.SpatialUtil;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vividsolutions.jts.geom.Geometry;

public class GeometryFunction extends AbstractDatasourceFunction {

    public GeometryFunction() {
        super("geometry");
    }

    @Override
    public Object evaluateUserdefined(Object[] parm, ValueInterface v) throws ExprException {
        validate(parm, 1, "wkt");
        try {
            SpatialUtil su = new SpatialUtil();
            // Malformed WKT makes the reader throw, so the call ends in throwException and no
            // dataset is built.
            Geometry g = su.getWktReader().read((String)parm[0]);

            // column type 9 = geometry
            ColumnMetadata [] cm = {new ColumnMetadata("shape_wkt",9)};
            RowMetadata rm = new RowMetadata("",cm);
            RowList rl = rm.createRowList();
            // Exactly one row is created, and it holds the parsed geometry in column 0.
            rl.createRow().column(0).set(g);
            MEMSpatialIterator iter = new MEMSpatialIterator(rl,"shape_wkt", true);
            return iter;
        }
        catch (Exception e) {
             return throwException(null, e);
        }
    }
}
