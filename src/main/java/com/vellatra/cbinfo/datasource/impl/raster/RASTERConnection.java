/*
 * Connection for raster datasources that holds no state: the constructor ignores the directory,
 * and transactions and close do nothing. Both createIterator and execute cast the command to
 * RASTERCommand, the context to RASTERContext and the input to PCollection, then hand the work to
 * the command along with this connection. A non-null input that is not a PCollection therefore
 * throws ClassCastException.
 */
package com.vellatra.cbinfo.datasource.impl.raster;

import com.vellatra.cbinfo.datasource.impl.raster.command.RASTERCommand;
import com.vellatra.cbinfo.datasource.interfaces.Command;
import com.vellatra.cbinfo.datasource.interfaces.Connection;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.jdaf.pcollection.PCollection;

public class RASTERConnection implements Connection
{
  public RASTERConnection(String directory)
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

  public void close() throws Exception
  {
  }

  public Iterator createIterator(Command command, Object context, Object input) throws Exception
  {
    RASTERCommand rc = (RASTERCommand) command;
    return rc.createIterator(this, (RASTERContext) context, (PCollection) input);
  }

  public Object execute(Command command, Object context, Object input) throws Exception
  {
    RASTERCommand rc = (RASTERCommand) command;
    return rc.execute(this, (RASTERContext) context, (PCollection) input);
  }
}
