/*
 * Implements RemoveCol. It resolves a datasource expression and returns a ColumnRemoveIterator
 * that drops every column named in the remaining arguments.
 */
package com.vellatra.cbinfo.datasource.expression.functions;

import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.datasource.interfaces.SpatialIterator;
import com.vellatra.cbinfo.datasource.iterators.ColumnRemoveIterator;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;

//RemoveCol

/**************************************************************************
 * RemoveCol(<dsexpr>,<colname> [, ...])
 * 
 */
public class RemoveCol extends AbstractDatasourceFunction
{
  public RemoveCol()
  {
    super("RemoveCol");
  }
	
  @Override
  public Object evaluateUserdefined(Object[] parm, ValueInterface v) throws ExprException
  {
    validate(parm, 2, "dsexpr, colname, ...");
    try
    {
      SpatialIterator sourceIter = getSpatialIterator(parm[0],v);
      // The array has one slot per argument after the first. Each name is trimmed, so " id "
      // becomes "id". Any non-String name argument raises ClassCastException, which goes to
      // throwException.
      String[] colName = new String[parm.length-1];
      for (int i = 1;i < parm.length; i++) colName[i-1] = ((String)parm[i]).trim();
      Iterator newIter = new ColumnRemoveIterator(sourceIter, colName);
      return newIter;
    } 
    catch(Exception e) { return throwException(null, e); }
  }
	
}//class
