/*
 * Implements RemoveEmptyRows. It resolves the first argument as a datasource expression and
 * returns it wrapped in a RemoveEmptyRowsIterator.
 */
package com.vellatra.cbinfo.datasource.expression.functions;

import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.datasource.interfaces.SpatialIterator;
import com.vellatra.cbinfo.datasource.iterators.RemoveEmptyRowsIterator;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;

/**************************************************************************
 * RemoveEmptyRows(<dsexpr>)
 * 
 */
public class RemoveEmptyRows extends AbstractDatasourceFunction
{
  public RemoveEmptyRows()
  {
    super("RemoveEmptyRows");
  }
	
  @Override
  public Object evaluateUserdefined(Object[] parm, ValueInterface v) throws ExprException
  {
    try
    {
      SpatialIterator sourceIter = getSpatialIterator(parm[0],v);
      // Only the wrapper is built here. No rows are examined until the caller iterates the result.
      Iterator newIter = new RemoveEmptyRowsIterator(sourceIter);
      return newIter;
    } 
    catch(Exception e) { return throwException(null, e); }
  }
	
}//class
