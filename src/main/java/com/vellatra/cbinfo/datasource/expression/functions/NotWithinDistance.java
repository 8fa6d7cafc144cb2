/*
 * Implements NotWithinDistance. It resolves two datasource expressions to spatial iterators and
 * returns a WithinDistanceIterator over both, built with the given distance and the flag true.
 * Failures are routed to throwException.
 */
package com.vellatra.cbinfo.datasource.expression.functions;

import com.vellatra.cbinfo.datasource.interfaces.SpatialIterator;
import com.vellatra.cbinfo.datasource.iterators.WithinDistanceIterator;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;

//NotWithinDistance

/**************************************************************************
 * NotWithinDistance(<dsexpr>,<dsexpr1>,<distance>)
 * 
 */
public class NotWithinDistance extends AbstractDatasourceFunction
{
  public NotWithinDistance()
  {
    super("NotWithinDistance");
  }
	
  @Override
  public Object evaluateUserdefined(Object[] parm, ValueInterface v) throws ExprException
  {
    validate(parm, 3, "dsexpr2, dsexpr2, distance");
    try
    {
      SpatialIterator iter1 = getSpatialIterator(parm[0],v);
      SpatialIterator iter2 = getSpatialIterator(parm[1],v);
      // The third argument must arrive as a Double. Any other type, such as a String, throws
      // ClassCastException, which the catch below hands to throwException.
      double distance = ((Double)parm[2]).doubleValue();
      SpatialIterator newIter = new WithinDistanceIterator(iter1, iter2, distance, true);
      return newIter;
    } 
    catch(Exception e) { return throwException(null, e); }
  }
	
}//class
