/*
 * Implements SMQLDatasource. It creates a datasource from an SMQL statement, registers it with the
 * current datasource manager, and returns an iterator from running that datasource's read command
 * with no input row.
 */
package com.vellatra.cbinfo.datasource.expression.functions;

import com.vellatra.cbinfo.datasource.datasourcemanager.Datasource;
import com.vellatra.cbinfo.datasource.interfaces.Connection;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;

/**************************************************************************
 * SMQLDatasource(<smql> [,name])
 * 
 */
public class SMQLDatasource extends AbstractDatasourceFunction
{
  public SMQLDatasource()
  {
    super("smqldatasource");
  }
	
  @Override
  public Object evaluateUserdefined(Object[] parm, ValueInterface v) throws ExprException
  {
    validate(parm, 1, "smql [,name]");
    try
    {
      String smql = (String)parm[0];
      // Without a second argument, the SMQL text itself serves as the datasource name.
      String name = parm.length > 1 ? (String)parm[1] : smql;
      Datasource ds = Datasource.createSMQLDatasource(name, smql, smql);
      // The datasource is registered under ds.getName() before it is read, so the manager keeps it
      // after this call returns.
      getDatasourceManager(v).registerDatasource(ds.getName(), ds);
      Connection con = ds.createConnection();
      // The read command receives a null input row; no caller values are passed in.
      com.vellatra.cbinfo.datasource.interfaces.Iterator iter = con.createIterator(ds.getCommand("read"), ds.getContext(), null);
      return iter;
    } 
    catch(Exception e) { return throwException(null, e); }
  }
	
}//class
