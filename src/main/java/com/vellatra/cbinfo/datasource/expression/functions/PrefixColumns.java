/*
 * Implements PrefixColumns. It resolves a datasource expression and returns a ColumnPrefixIterator
 * that applies the given prefix string to the source's columns.
 */
package com.vellatra.cbinfo.datasource.expression.functions;

import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.datasource.interfaces.SpatialIterator;
import com.vellatra.cbinfo.datasource.iterators.ColumnPrefixIterator;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;

//PrefixColumns

/**************************************************************************
 * PrefixColumns(<dsexpr>, <prefixstring>)
 * 
 */
public class PrefixColumns extends AbstractDatasourceFunction
{
  public PrefixColumns()
  {
    super("PrefixColumns");
  }
	
  @Override
  public Object evaluateUserdefined(Object[] parm, ValueInterface v) throws ExprException
  {
    validate(parm, 2, "dsexpr, prefix");
    try
    {
      SpatialIterator sourceIter = getSpatialIterator(parm[0],v);
      // The prefix must be a String. Any other argument type raises ClassCastException, which
      // reaches throwException.
      String prefix = (String)parm[1];
      Iterator newIter = new ColumnPrefixIterator(sourceIter, prefix);
      return newIter;
    } 
    catch(Exception e) { return throwException(null, e); }
  }
	
}//class
