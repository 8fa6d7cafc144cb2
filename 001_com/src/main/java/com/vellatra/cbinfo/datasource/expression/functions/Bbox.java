/*
 * Implements Bbox, which restricts a source to a rectangle. The rectangle comes from a WKT
 * string's envelope, from the bounding box of another source, or from four numbers in the order
 * xmin, ymin, xmax, ymax. An iterator source is filtered with an intersects predicate. A
 * Datasource instead runs its "read-spatial" command with the rectangle as parameters.
 */
package com.vellatra.cbinfo.datasource.expression.functions;

import com.vellatra.cbinfo.datasource.datasourcemanager.Datasource;
import com.vellatra.cbinfo.datasource.interfaces.Connection;
import com.vellatra.cbinfo.datasource.interfaces.SpatialIterator;
import com.vellatra.cbinfo.datasource.iterators.ConnectionCloserIterator;
import com.vellatra.cbinfo.datasource.iterators.FilterIterator;
import com.vellatra.cbinfo.datasource.util.SpatialUtil;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.Predicate;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.expression.ValueInterfaceUtil;
import com.vellatra.jdaf.expression.functions.geometry.GeometryUtil;
import com.vellatra.jdaf.pcollection.Row;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;

public class Bbox extends AbstractDatasourceFunction{
  public Bbox(){
    super("Bbox");
  }

  public Object evaluateUserdefined(Object[] parm, ValueInterface v) throws ExprException{
    validate(parm, 2, "(dsexpr1, dsexpr2|wkt|(xmin,ymin, xmax,ymax)");
    try{
      double xmin = 0.0d;
      double xmax = 0.0d;
      double ymin = 0.0d;
      double ymax = 0.0d;

      // Exactly two arguments select the WKT or source form. Any other count expects four Doubles
      // at positions 1 to 4, and an index or cast error comes back as an ExprException.
      if (parm.length==2){
        if (parm[1] instanceof String){
          Geometry g = GeometryUtil.toGeometry(parm[1]);
          xmin = g.getEnvelopeInternal().getMinX();
          ymin = g.getEnvelopeInternal().getMinY();
          xmax = g.getEnvelopeInternal().getMaxX();
          ymax = g.getEnvelopeInternal().getMaxY();
        }
        else{
          SpatialIterator iter = getSpatialIterator(parm[1],v);
          SpatialUtil su = new SpatialUtil();
          Envelope env = su.getBoundingBox(iter, 0.0d);
          xmin = env.getMinX();
          ymin = env.getMinY();
          xmax = env.getMaxX();
          ymax = env.getMaxY();
        }

      }
      else{
        xmin = ((Double)parm[1]).doubleValue();
        ymin = ((Double)parm[2]).doubleValue();
        xmax = ((Double)parm[3]).doubleValue();
        ymax = ((Double)parm[4]).doubleValue();
      }
      SpatialIterator iter = null;
      if (parm[0] instanceof SpatialIterator){
        iter = (SpatialIterator)parm[0];
        // The ring is closed by repeating the first corner. For example, (0,0) to (2,1) gives
        // POLYGON((0.0 0.0, 0.0 1.0, 2.0 1.0, 2.0 0.0, 0.0 0.0)).
        String bboxWkt = "POLYGON((" + xmin + " " + ymin + ", " + xmin + " " + ymax + ", " + xmax + " " + ymax + ", " + xmax + " " + ymin +  ", " + xmin + " " + ymin + "))";
        String expr = "intersects (" + iter.getGeoColumn() + ", ToGeometry(\"" + bboxWkt + "\"))";
        iter = new FilterIterator(iter, new Predicate(expr));
      }
      else{
        Datasource ds = (Datasource)parm[0];
        // The JTS Envelope constructor takes x1, x2, y1, y2, which is why xmax comes before ymin
        // here.
        Envelope env = new Envelope(xmin, xmax, ymin, ymax);
        SpatialUtil su = new SpatialUtil();
        Row bboxRow = su.getBoundingBoxRow(env);
        // The current values are composed with the rectangle row only when there is at least one
        // of them.
        if (v!=null){
          Row r = ValueInterfaceUtil.createRow(v);
          if (r.size()>0)
            bboxRow = Row.compose(r, bboxRow);
        }
        Connection con = ds.getEndpoint().createConnection();
        try {
          iter = (SpatialIterator)con.createIterator(ds.getCommand("read-spatial"), ds.getContext(), bboxRow);
        } catch (Exception e) {
          // Closes the connection if creating the iterator failed; otherwise
          // ConnectionCloserIterator owns it.
          con.close();
          throw e;
        }
        iter = new ConnectionCloserIterator(iter, con);
      }
      return iter;
    }
    catch(Exception e){
      return throwException(null, e);
    }
  }
}
