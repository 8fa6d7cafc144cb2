/*
 * Implements ConcaveHullAll by building a Group call with a null group expression, the shape_wkt
 * column, the "concave" function and an optional alpha. It then renames the resulting
 * shape_wkt_concave column back to shape_wkt.
 */
package com.vellatra.cbinfo.datasource.expression.functions;

import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.datasource.iterators.ColumnRenameIterator;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;

import java.util.Properties;

public class ConcaveHullAll extends Group{
  public ConcaveHullAll(){
    super("ConcaveHullAll");
  }

  public Object evaluateUserdefined(Object[] parm, ValueInterface v) throws ExprException{
    validate(parm, 1, "dsexpr [,alpha]");
    try{
      // Six slots make parm.length > 4 true inside Group, so p[4] being null or not picks the hull
      // algorithm; p[5] stays null.
      Object[] p = new Object[6];
      p[0] = parm[0];
      p[1] = null;
      p[2] = "shape_wkt";
      p[3] = "concave";
      if (parm.length>1)
        p[4] = parm[1];
      else
        p[4] = null;
      
      Properties renames = new Properties();
      renames.put("shape_wkt_concave", "shape_wkt");
      return new ColumnRenameIterator((Iterator)super.evaluateUserdefined(p, v), renames);
    }
    catch(Exception e){
      return throwException(null, e);
    }
  }
}
