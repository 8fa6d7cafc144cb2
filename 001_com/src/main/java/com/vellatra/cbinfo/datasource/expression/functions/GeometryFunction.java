/*
 * Implements the geometry function, which parses a WKT string into a one-row in-memory spatial
 * source. That row holds the parsed geometry in a single column named shape_wkt.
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

public class GeometryFunction extends AbstractDatasourceFunction{
  public GeometryFunction(){
    super("geometry");
  }

  public Object evaluateUserdefined(Object[] parm, ValueInterface v) throws ExprException{
    validate(parm, 1, "wkt");
    try{
      SpatialUtil su = new SpatialUtil();
      Geometry g = su.getWktReader().read((String)parm[0]);
      // The column name must match the geo column name given to MEMSpatialIterator below.
      ColumnMetadata[] cm = {new ColumnMetadata("shape_wkt", 9)};
      RowMetadata rm = new RowMetadata("", cm);
      RowList rl = rm.createRowList();
      // A single row is created, and its first and only column receives the parsed geometry.
      rl.createRow().column(0).set(g);
      MEMSpatialIterator iter = new MEMSpatialIterator(rl, "shape_wkt", true);
      return iter;
    }
    catch(Exception e){
      // WKT parse errors from the reader come back here as an ExprException.
      return throwException(null, e);
    }
  }
}
