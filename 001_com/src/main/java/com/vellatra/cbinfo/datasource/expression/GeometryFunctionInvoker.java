/*
 * Calls JTS Geometry methods by name through reflection. The method is looked up as a public
 * method on the first geometry's runtime class and invoked with the second geometry, plus an
 * optional double. invokeGetBoolean unboxes a Boolean result and handles "commoninteriorpoint"
 * itself with a DE-9IM relate pattern.
 */
package com.vellatra.cbinfo.datasource.expression;

import com.vividsolutions.jts.geom.Geometry;

import java.lang.reflect.Method;

public class GeometryFunctionInvoker {
    public Method getMethod(Object object, String method, Class[] formalParms) throws Exception {
         // Lookup is exact and case-sensitive, and needs the formal parameter types to match a
         // public method.
         return object.getClass().getMethod(method, formalParms);
    }

    public Object invoke(Object object, String method, Class[] formalParms, Object[] actualParms) throws Exception {
        return getMethod(object, method, formalParms).invoke(object, actualParms);
    }

    public Object invoke(String method, Geometry arg1, Geometry arg2) throws Exception{
      Class[] formalParms = {Geometry.class};
      Object[] actualParms = {arg2};
      Object res = invoke(arg1, method, formalParms, actualParms);
      return res;
    }

    public Object invoke(String method, Geometry arg1, Geometry arg2, double value) throws Exception{
      Double d = new Double(value);
      // double.class, the primitive type, matches methods declared with a (Geometry, double)
      // signature; reflection unboxes the Double wrapper.
      Class[] formalParms = {Geometry.class, double.class};
      Object[] actualParms = {arg2, d};
      Object res = invoke(arg1, method, formalParms, actualParms);
      return res;
    }

    public boolean invokeGetBoolean(String method, Geometry arg1, Geometry arg2) throws Exception{
      // This name alone is matched case-insensitively. The pattern "T********" requires the two
      // interiors to intersect.
      if(method.equalsIgnoreCase("commoninteriorpoint")){
        return arg1.relate(arg2,"T********");
      }
      else{
        return ((Boolean)invoke(method, arg1, arg2)).booleanValue();
      }
    }
    public boolean invokeGetBoolean(String method, Geometry arg1, Geometry arg2, double value) throws Exception{
      return ((Boolean)invoke(method, arg1, arg2, value)).booleanValue();
    }
}
