/*
 * Implements Position. It takes a row range, given by 1-based first and last positions, from a
 * datasource expression and returns a SubsetIterator over the resolved source. Bad argument types
 * end in throwException.
 */
package com.vellatra.cbinfo.datasource.expression.functions;

import com.vellatra.cbinfo.datasource.interfaces.SpatialIterator;
import com.vellatra.cbinfo.datasource.iterators.SubsetIterator;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;

//Position

/**************************************************************************
 * Position(<dsexpr>,<first>,<last>)
 * 
 */
public class Position extends AbstractDatasourceFunction
{
  public Position()
  {
    super("Position");
  }
	
  @Override
  public Object evaluateUserdefined(Object[] parm, ValueInterface v) throws ExprException
  {
    validate(parm, 3, "dsexpr, first, last");
    try
    {
      SpatialIterator sourceIter = getSpatialIterator(parm[0],v);
      double first = ((Double)parm[1]).doubleValue();
      double last =  ((Double)parm[2]).doubleValue();
      // The cast happens before the subtraction, so each bound is truncated and then shifted to
      // 0-based. Position(ds, 1, 10) passes 0 and 9, and a first of 2.9 becomes 1.
      SubsetIterator newIter = new SubsetIterator(sourceIter, (long)first-1, (long)last-1);
      return newIter;
    } 
    catch(Exception e) { return throwException(null, e); }
  }
	
}//class
