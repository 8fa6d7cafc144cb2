package com.vellatra.cbinfo.datasource.expression.functions;

import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.datasource.iterators.ColumnRenameIterator;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;

import java.util.Properties;

/**
 * Implements ConvexHullAll by building a Group call with a null group expression, the shape_wkt
 * column and the "convex" function. It then renames shape_wkt_convex back to shape_wkt.
 */
public class ConvexHullAll extends Group{
  public ConvexHullAll(){
    super("ConvexHullAll");
  }

  public Object evaluateUserdefined(Object[] parm, ValueInterface v) throws ExprException{
    validate(parm, 1, "dsexpr");
    try{
      // Only four slots, so Group skips the alpha branch and sets the SnapHull algorithm.
      Object[] p = new Object[4];
      p[0] = parm[0];
      p[1] = null;
      p[2] = "shape_wkt";
      p[3] = "convex";
      Properties renames = new Properties();
      renames.put("shape_wkt_convex", "shape_wkt");
      return new ColumnRenameIterator((Iterator)super.evaluateUserdefined(p, v), renames);
    }
    catch(Exception e){
      return throwException(null, e);
    }
  }
}
