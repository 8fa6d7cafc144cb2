package com.vellatra.cbinfo.datasource.impl.template;

import com.vellatra.cbinfo.datasource.configuration.StandardDatasourceContext;
import com.vellatra.cbinfo.datasource.impl.memory.MEMIterator;
import com.vellatra.cbinfo.datasource.impl.template.command.TemplateReadCommand;
import com.vellatra.cbinfo.datasource.interfaces.Command;
import com.vellatra.cbinfo.datasource.interfaces.Connection;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;

/**
 * A connection bound to a TemplateEndpoint. Close and the transaction methods do nothing, so there
 * is no state to release.
 */
public class TemplateConnection implements Connection {
	private TemplateEndpoint endpoint=null;

	public TemplateConnection(TemplateEndpoint endpoint) {
		super();
		this.endpoint = endpoint;
	}

  /**
   *  Closes the connection. 
   */
  public void close() throws Exception{}

  /**
   *  Begins a transaction on this connection.  
   */
  public void beginTransaction() throws Exception{}
  
  /**
   *  Commits a transaction on this connection that's currently in progress.
   */
  public void commitTransaction() throws Exception{}

  /**
   *  Rolls back a transaction on this connection that's currently in progress.
   */
  public void rollbackTransaction() throws Exception{}

  /**
   * Runs a command. Returns result of command as a rowlist (can be null).
   * Default implementation uses createIterator. You may overwrite this method
   * with a more efficient implementation.
   * @param command
   *          Command
   * @param context
   *          Command context
   * @param input
   *          Input to command
   * @return Result of command
   */
  public Object execute(Command command, Object context, Object input)
      throws Exception {
    Iterator iter = createIterator(command, context, input);
    RowList rl=null;
    // Returns null rather than an empty RowList when the iterator yields no rows.
    while (iter != null && iter.hasNext()) {
      Row r = (Row) iter.next();
      if (rl==null) {
          // The list is created lazily from the first row's metadata, so no metadata is needed
          // before a row arrives.
          rl=r.getMetadata().createRowList();
      }
      rl.add(r);
    }    
    return rl;
  }
  
  /**
   * Creates an Iterator from the connection.
   * 
   * @param command
   *          Command
   * @param context
   *          Command context
   * @param input
   *          Input row to the command
   * @return an iterator.
   */
  public Iterator createIterator(Command command, Object context, Object input)
      throws Exception {
    // Only TemplateReadCommand is supported. Any other command throws with the command and
    // endpoint names.
    if ( command instanceof TemplateReadCommand) {
      // get data from context (command has no information on its own)
      RowList rl = ((TemplateContext)context).getData();
      
      // create iterator from rowlist
      boolean useClones = false;  // use clones of rows from rowlist?
      Iterator iter = new MEMIterator(rl,useClones);

      // compose filter and paging
      iter = ((StandardDatasourceContext)context).composeIterator(iter, (Row)input);
      
      return iter;
    } else {
      throw new Exception("Command '" +command.getName() + "' not supported on endpoint '"+endpoint.getName()+"'");
    }
  }





}
