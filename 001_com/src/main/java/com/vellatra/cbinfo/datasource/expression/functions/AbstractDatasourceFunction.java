/*
 * Base for expression functions that yield datasource iterators. It keeps the display name,
 * exposes a lowercase lookup name and declares Iterator as the return type. It supplies an
 * argument-count check, turns an argument into a SpatialIterator by opening a connection when it
 * is a Datasource, and wraps errors into ExprException.
 */
package com.vellatra.cbinfo.datasource.expression.functions;

import com.vellatra.cbinfo.datasource.datasourcemanager.Datasource;
import com.vellatra.cbinfo.datasource.interfaces.Connection;
import com.vellatra.cbinfo.datasource.interfaces.SpatialIterator;
import com.vellatra.cbinfo.datasource.iterators.ConnectionCloserIterator;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.expression.ValueInterfaceUtil;
import com.vellatra.jdaf.expression.functions.AbstractFunction;
import com.vellatra.jdaf.pcollection.Row;

abstract public class AbstractDatasourceFunction extends AbstractFunction{
  protected String name = "";

  protected AbstractDatasourceFunction(String n){
    this.name = n;
  }

  public String getName(){
    return name.toLowerCase();
  }

  public String getDisplayName(){
    return name;
  }

  public String getReturnType(){
    return "com.vellatra.cbinfo.datasource.interfaces.Iterator";

  }
  
  /**
   * A numberOfArg of 0 disables the check. With 2 required and one argument given, the message
   * reads "Filter needs at least 2 arguments. Usage: dsexpr, filter."
   */
  protected void validate(Object[] parm, int numberOfArg, String usage) throws ExprException{
    if (numberOfArg>0 && (parm==null || parm.length<numberOfArg)){
      String s = getDisplayName() + " needs at least " + numberOfArg + " arguments.";
      if (usage!=null)
        s += " Usage: " + usage + ".";
      throwException(s, null);
    }
  }

  /**
   * An argument that is already a SpatialIterator passes through. Anything else is cast to
   * Datasource, and its "read" command is run with the current values as a parameter row.
   */
  protected SpatialIterator getSpatialIterator(Object parm, ValueInterface v) throws Exception{
    if (parm==null){
      return null;
    }
    SpatialIterator iter;
    if (parm instanceof SpatialIterator){
      iter = (SpatialIterator) parm;
    }
    else{
      Datasource ds = (Datasource)parm;
      Connection con = ds.getEndpoint().createConnection();
      Row r = null;
      if (v!=null)
        r=ValueInterfaceUtil.createRow(v);
      try {
        iter = (SpatialIterator)con.createIterator(ds.getCommand("read"), ds.getContext(), r);
      } catch (Exception e) {
        // The connection is closed if no iterator was created. On success,
        // ConnectionCloserIterator ties the connection to the iterator instead.
        con.close();
        throw e;
      }
      iter = new ConnectionCloserIterator(iter, con);
    }
    return iter;
  }


  /**
   * Always throws; the Object return type lets callers write return throwException(...). The error
   * code is 3, and the cause's stack trace is copied onto the new exception.
   */
  protected Object throwException(String msg, Exception e) throws ExprException{
    String s = "Error using function '" + getDisplayName() + "'.";
    if (msg!=null)
      s+= " " + msg + ".";
    if (e!=null)
      s+= " " + e + ".";
    ExprException e2 = new ExprException(3, s);
    if (e!=null)
      e2.setStackTrace(e.getStackTrace());
    throw e2;
  }
}
