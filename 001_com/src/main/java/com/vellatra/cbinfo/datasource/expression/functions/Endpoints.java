/*
 * Implements Endpoints, which returns an iterator over endpoints matched by an optional filter
 * expression. The filter is "true" when no argument is given.
 */
package com.vellatra.cbinfo.datasource.expression.functions;

import com.vellatra.cbinfo.datasource.iterators.EndpointsIterator;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;

public class Endpoints extends AbstractDatasourceFunction{
  public Endpoints(){
    super("Endpoints");
  }

  public Object evaluateUserdefined(Object[] parm, ValueInterface v) throws ExprException{
    // The required count of 0 makes validate accept a null or empty argument array.
    validate(parm, 0, "[filter]");
    try{
      String filter = "true";
      if (parm!=null && parm.length>0)
        filter=(String)parm[0];
      return new EndpointsIterator(filter);
    }
    catch(Exception e){
      return throwException(null, e);
    }
  }
}
