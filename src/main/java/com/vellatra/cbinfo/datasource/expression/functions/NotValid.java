/*
 * Implements the NotValid expression function. It resolves its single datasource-expression
 * argument to a SpatialIterator and returns that iterator wrapped in a GeometryValidIterator built
 * with the flag true. Any exception raised while resolving or wrapping is passed to throwException
 * with a null message.
 */
package com.vellatra.cbinfo.datasource.expression.functions;

import com.vellatra.cbinfo.datasource.interfaces.SpatialIterator;
import com.vellatra.cbinfo.datasource.iterators.GeometryValidIterator;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;

/**************************************************************************
 * NotValid(<dsexpr>)
 * 
 */
public class NotValid extends AbstractDatasourceFunction
{
  public NotValid()
  {
    super("NotValid");
  }
	
  @Override
  public Object evaluateUserdefined(Object[] parm, ValueInterface v) throws ExprException
  {
    validate(parm, 1, "dsexpr");
    try
    {
      SpatialIterator iter = getSpatialIterator(parm[0],v);
      // The second constructor argument is true. Nothing is read from the source here; the wrapper
      // itself is the function's result.
      SpatialIterator newIter = new GeometryValidIterator(iter, true);
      return newIter;
    } 
    catch(Exception e) { return throwException(null, e); }
  }
	
}//class
