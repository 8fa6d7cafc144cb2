/*
 * Implements Read. It runs a named command of a Datasource and returns the result as an iterator.
 * Trailing name/value argument pairs become one-column rows composed into a single input row,
 * which is merged with a row from the caller's value interface. A connection is opened per call.
 * It is closed here if iterator creation fails; otherwise it is handed on with the returned
 * iterator.
 */
package com.vellatra.cbinfo.datasource.expression.functions;

import com.vellatra.cbinfo.datasource.datasourcemanager.Datasource;
import com.vellatra.cbinfo.datasource.interfaces.SpatialIterator;
import com.vellatra.cbinfo.datasource.iterators.ConnectionCloserIterator;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.expression.ValueInterfaceUtil;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowMetadata;

/**************************************************************************
 * Read(<datasource>, <commandname> [,parametername, parametervalue [,...]])
 * 
 */
public class Read extends AbstractDatasourceFunction
{
  public Read()
  {
    super("Read");
  }

  @Override
  public Object evaluateUserdefined(Object[] parm, ValueInterface v) throws ExprException
  {
    validate(parm, 2, "ds, command [, parmname1, parmvalue1 ...]");
    try
    {
      Datasource ds = (Datasource)parm[0];
      String command = (String)parm[1];
      Row input = null;
      // Pairs are consumed two at a time: the inner i++ takes the name, and the loop's i++ skips
      // past the value. For Read(ds,"c","a",1.0,"b","x"), i=2 gives name "a", i=3 gives value
      // "1.0", i=4 gives "b" and i=5 gives "x".
      for (int i = 2;i < parm.length;i++)
      {
        String name = (String)parm[i++];
        // An odd trailing name with no value after it is rejected.
        if (i >= parm.length) throw new Exception("No value for the last parameter");
        // Doubles are turned into text by concatenation, so 5 becomes "5.0".
        String value = parm[i] instanceof Double ? ""+((Double)parm[i]).doubleValue() : (String)parm[i];
        RowMetadata rm = new RowMetadata(0);
        rm.add(new ColumnMetadata(name, 5));
        Row r = rm.createRow();
        r.column(0).set(value);
        // Parameter rows are composed in argument order, each adding one column.
        if (input == null) input = r;
        else input = Row.compose(input, r);
      }
      Row r = null;
      // When v is non-null, the row built from it comes first and the parameter row is appended
      // after it. When v is null, only the parameter row is passed, which is null if there were no
      // parameters.
      if (v != null)
      {
        r = ValueInterfaceUtil.createRow(v);
        if (r != null && input != null) r = Row.compose(r, input);
      }
      else r = input;
      com.vellatra.cbinfo.datasource.interfaces.Command cmd = ds.getCommand(command);
      if (cmd == null) throw new Exception("Command '" + command + "' is not defined.");
      com.vellatra.cbinfo.datasource.interfaces.Connection con = ds.getEndpoint().createConnection();
      com.vellatra.cbinfo.datasource.interfaces.Iterator iter;
      // If the iterator cannot be created, the freshly opened connection is closed before the
      // exception is rethrown.
      try
      {
        iter = (SpatialIterator)con.createIterator(cmd, ds.getContext(), r);
      }
      catch(Exception e) { con.close(); throw e; }
      // From here on this method does not close the connection; it travels with the returned
      // ConnectionCloserIterator.
      iter = new ConnectionCloserIterator(iter, con);
      return iter;
    } 
    catch(Exception e) { return throwException(null, e); }
  }

}//class
