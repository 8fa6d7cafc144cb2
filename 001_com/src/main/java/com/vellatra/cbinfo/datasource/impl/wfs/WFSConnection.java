/*
 * Connection to a WFS endpoint that passes each command straight to a WFSCommand; closing and
 * transaction calls do nothing. The command must be a WFSCommand, the context a WFSContext or
 * null, and the input a Row. createIterator wraps the command's iterator through the context's
 * composeIterator.
 */
package com.vellatra.cbinfo.datasource.impl.wfs;

import com.vellatra.cbinfo.datasource.configuration.StandardMapserverDatasourceContext;
import com.vellatra.cbinfo.datasource.impl.wfs.command.WFSCommand;
import com.vellatra.cbinfo.datasource.interfaces.Command;
import com.vellatra.cbinfo.datasource.interfaces.Connection;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.jdaf.pcollection.Row;

public class WFSConnection implements Connection
{

  private WFSEndpoint endpoint = null;

  public WFSConnection(WFSEndpoint endpoint) throws Exception
  {
    super();
    this.endpoint = endpoint;
  }

  protected void finalize() throws Throwable
  {
    try
    {
      close();
    } finally
    {
      super.finalize();
    }
  }

  public void close() throws Exception
  {

  }

  public void beginTransaction() throws Exception
  {

  }

  public void commitTransaction() throws Exception
  {

  }

  public void rollbackTransaction() throws Exception
  {

  }

  public Object execute(Command command, Object context, Object input) throws Exception
  {
    // Unlike createIterator, the result is returned without composing anything through the
    // context.
    return ((WFSCommand) command).execute((WFSContext) context, (Row) input);    
  }

  public Iterator createIterator(Command command, Object context, Object input) throws Exception
  {
    Iterator iter = ((WFSCommand) command).createIterator((WFSContext) context, (Row) input);
    // Composition is skipped when there is no context or the command produced no iterator;
    // WFSContext extends StandardMapserverDatasourceContext, so this cast applies to the same
    // object.
    if( iter != null && context != null)
    {
      StandardMapserverDatasourceContext ct = ((StandardMapserverDatasourceContext)context);
      iter = ct.composeIterator(iter,  (Row) input);
    }
    return iter;
    
  }

}
