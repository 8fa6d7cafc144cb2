/*
 * Implements RenameCol. It resolves a datasource expression, collects the remaining arguments as
 * old-name/new-name pairs into a Properties map, and returns a ColumnRenameIterator applying those
 * renames.
 */
package com.vellatra.cbinfo.datasource.expression.functions;

import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.datasource.interfaces.SpatialIterator;
import com.vellatra.cbinfo.datasource.iterators.ColumnRenameIterator;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;

import java.util.Properties;

/**************************************************************************
 * RenameCol(<dsexpr>,<oldname1>,<newname1> [, ...])
 * 
 */
public class RenameCol extends AbstractDatasourceFunction
{
  public RenameCol()
  {
    super("RenameCol");
  }
	
  @Override
  public Object evaluateUserdefined(Object[] parm, ValueInterface v) throws ExprException
  {
    validate(parm, 3, "dsexpr, oldname1, newname1, [oldname2, newname2 ...]");
    try
    {
      SpatialIterator sourceIter = getSpatialIterator(parm[0],v);
      Properties colRenames = new Properties();
      // The loop starts at index 1 and steps by 2. For (ds,"a","x","b","y") it maps a to x and b
      // to y. An unpaired trailing name makes parm[i+1] out of range, which ends in
      // throwException.
      for (int i = 1;i < parm.length; i = i + 2) 
      {
        String oldName = ((String)parm[i]); 
        String newName = ((String)parm[i+1]);
        // If the same old name appears twice, the later pair replaces the earlier one in the map.
        colRenames.put(oldName, newName);
      }
      Iterator newIter = new ColumnRenameIterator(sourceIter, colRenames);
      return newIter;
    } 
    catch(Exception e) { return throwException(null, e); }
  }
	
}//class
