/*
 * Implements Filter, which keeps the rows of a source that satisfy a predicate given as text.
 */
package com.vellatra.cbinfo.datasource.expression.functions;

import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.datasource.iterators.FilterIterator;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.Predicate;
import com.vellatra.jdaf.expression.ValueInterface;

public class Filter extends AbstractDatasourceFunction{
  public Filter(){
    super("Filter");
  }

  public Object evaluateUserdefined(Object[] parm, ValueInterface v) throws ExprException{
    validate(parm, 2, "dsexpr, filter");
    try{
      Iterator iter = getSpatialIterator(parm[0], v);
      String filter = (String) parm[1];
      // The filter text is turned into a Predicate before wrapping. A non-string argument fails
      // the cast, and a bad expression makes the Predicate throw; both come back as an
      // ExprException.
      Predicate p = new Predicate(filter);
      Iterator newIter = new FilterIterator(iter, p);
      return newIter;
    }
    catch(Exception e){
      return throwException(null, e);
    }
  }
}
