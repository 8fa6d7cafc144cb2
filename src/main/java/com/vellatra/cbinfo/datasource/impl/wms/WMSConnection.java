/*
 * Links the datasource framework to WMS commands: it keeps its endpoint but has no connection
 * state, so close and the transaction methods do nothing. execute and createIterator cast the
 * command to WMSCommand, the context to WMSContext and the input to Row, and let the command do
 * the work.
 */
package com.vellatra.cbinfo.datasource.impl.wms;

import com.vellatra.cbinfo.datasource.configuration.StandardMapserverDatasourceContext;
import com.vellatra.cbinfo.datasource.impl.wms.command.WMSCommand;
import com.vellatra.cbinfo.datasource.interfaces.Command;
import com.vellatra.cbinfo.datasource.interfaces.Connection;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.jdaf.pcollection.Row;

public class WMSConnection implements Connection {
  private WMSEndpoint endpoint = null;
  
  public WMSConnection(WMSEndpoint endpoint) throws Exception {
    this.endpoint = endpoint;
  }

  /**
   * finalize calls close, which is empty here.
   */
  protected void finalize() throws Throwable {
    try {
        close();
    }
    finally {
        super.finalize();
    }
  }
  
  public void close() throws Exception {
  }
  
  public void beginTransaction() throws Exception {
  }
  
  public void commitTransaction() throws Exception {
  }
  
  public void rollbackTransaction() throws Exception {
  }
  
  public Object execute(Command command, Object context, Object input) 
    throws Exception {
    return ((WMSCommand)command).execute((WMSContext)context, (Row)input);
  }

  public Iterator createIterator(Command command, Object context, Object input) 
    throws Exception {
    Iterator iter =
      ((WMSCommand)command).createIterator((WMSContext)context, (Row)input);
    // When the command returns an iterator and a context exists, the context's composeIterator
    // wraps it with the input row before it is returned.
    if (iter != null && context != null) {
      StandardMapserverDatasourceContext ct = 
        (StandardMapserverDatasourceContext)context;
      iter = ct.composeIterator(iter, (Row)input);
    }
    return iter;
  }
}
