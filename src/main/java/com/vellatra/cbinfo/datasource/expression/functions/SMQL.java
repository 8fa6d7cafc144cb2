/*
 * Implements SMQL. It takes an SMQL statement string and returns an SMQLSequenceIterator that
 * evaluates it, with datasource names resolved through the datasource manager reachable from the
 * current value interface.
 */
package com.vellatra.cbinfo.datasource.expression.functions;

import com.vellatra.cbinfo.datasource.expression.DatasourceResolver;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.datasource.iterators.SMQLSequenceIterator;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;

/**************************************************************************
 * SMQL(smql) - evaluates a SMQL statement and returns the resultset as an iterator
 * 
 */
public class SMQL extends AbstractDatasourceFunction
{
  public SMQL()
  {
    super("SMQL");
  }
	
  @Override
  public Object evaluateUserdefined(Object[] parm, ValueInterface v) throws ExprException
  {
    validate(parm, 1, "smql");
    try
    {
      String smql = (String)parm[0];
      // The resolver is built from the manager obtained from v, so the statement can only see
      // datasources that manager knows.
      Iterator newIter = new SMQLSequenceIterator(smql, new DatasourceResolver(getDatasourceManager(v)));
      return newIter;
    } 
    catch(Exception e) { return throwException(null, e); }
  }
	
}//class
