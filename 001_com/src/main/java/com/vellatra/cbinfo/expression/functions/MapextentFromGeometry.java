/*
 * Turns one geometry into a map extent string "minX minY maxX maxY", taken from the geometry's
 * envelope.
 */
package com.vellatra.cbinfo.expression.functions;

import com.vellatra.cbinfo.datasource.util.SpatialUtil;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.expression.functions.AbstractFunction;
import com.vividsolutions.jts.geom.Geometry;

public class MapextentFromGeometry extends AbstractFunction {

   private String name = "MapextentFromGeometry";

   public String getReturnType() {
      return "java.lang.String";
   }

   public String getName() {
      return name;
   }

   public String evaluateString(Object[] parm, ValueInterface v) throws ExprException {

      if (parm.length != 1) {
         throw new ExprException("Error in function '" + name + "'. Wrong number of arguments. "+
               "Usage: geometry");
      }

      // Parse errors and arguments that are neither a Geometry nor a String are rethrown as
      // ExprException code 3.
      try {
         Geometry geo = null;
         // A Geometry is used as it is; anything else is cast to String and parsed as WKT. For
         // example, "LINESTRING (0 0, 10 5)" gives "0.0 0.0 10.0 5.0".
         if (parm[0] instanceof Geometry)
            geo = (Geometry)parm[0];
         else {
            SpatialUtil su = new SpatialUtil();
            geo = su.getWktReader().read((String)parm[0]);
         }
         // getEnvelopeInternal is called once for each of the four values, which are joined by
         // single spaces.
         String mapext = "";
         mapext += geo.getEnvelopeInternal().getMinX();
         mapext += " " + geo.getEnvelopeInternal().getMinY();
         mapext += " " + geo.getEnvelopeInternal().getMaxX();
         mapext += " " + geo.getEnvelopeInternal().getMaxY();

         return mapext;
      } catch (Exception e) {
         throw new ExprException(3, "Error in function '" + name + "'. " + e);
      }
   }
}
