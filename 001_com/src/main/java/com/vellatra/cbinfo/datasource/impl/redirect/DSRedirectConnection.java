/*
 * Forwards a command to the input datasources configured in a DSRedirectContext. Each input
 * datasource is used only if its condition is true for a value set made from the command name plus
 * the input. execute runs the matching datasources in list order. createIterator chains their
 * iterators into one CascadingIterator, lets the context compose the result and can cache the rows
 * per input row. When the context enables logging, both paths write a "before" log row and, in a
 * finally block, an "after" log row carrying the status and a short response text.
 */
package com.vellatra.cbinfo.datasource.impl.redirect;

import com.vellatra.cbinfo.datasource.datasourcemanager.Datasource;
import com.vellatra.cbinfo.datasource.impl.memory.MEMSpatialIterator;
import com.vellatra.cbinfo.datasource.impl.redirect.command.RedirectCommand;
import com.vellatra.cbinfo.datasource.interfaces.Command;
import com.vellatra.cbinfo.datasource.interfaces.Connection;
import com.vellatra.cbinfo.datasource.interfaces.Endpoint;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.datasource.interfaces.SpatialIterator;
import com.vellatra.cbinfo.datasource.iterators.CascadingIterator;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.jdaf.expression.CascadingAdapter;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.RowAdapter;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.expression.ValueInterfaceUtil;
import com.vellatra.jdaf.global.StringUtil;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;

import java.util.Vector;

public class DSRedirectConnection implements Connection {

  private static final String RETURNED_1_OR_MORE_ELEMENTS = "returned 1 or more elements";
  private static final String RETURNED_1_ROW = "returned 1 row";
  private static final String RETURNED_1_OR_MORE_ROWS = "returned 1 or more rows";
  private static final String RETURNED_0_ROWS = "returned 0 rows";
  private static final String _ROWS = " rows";
  private static final String RETURNED = "returned ";
  private static final String LOGPOINT_AFTER = "after";
  private static final String LOGPOINT_BEFORE = "before";
  private static final String STATUS_ERROR = "error";
  private static final String STATUS_OK = "ok";
  private static final String COMMAND = "command";
  private static final String DISPLAYNAME = "displayname";
  private static final String DATASOURCE = "datasource";
  private static final String LOGPOINT = "logpoint";
  private static final String RESPONSESTATUS = "responsestatus";
  private static final String RESPONSETEXT = "responsetext";

  /**
   * The transaction methods and close delegate only while this is set. close resets it to null, so
   * calling close again, including from finalize, does nothing.
   */
  private Connection connection = null;
  /**
   * Built lazily on the first log row and then reused for every later log row of this connection.
   */
  private RowMetadata logRowMetadata = null;

  /**
   * Releases any delegate connection when the object is collected; super.finalize still runs if
   * close throws.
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
    if (connection != null) {
      connection.close();
      connection = null;
    }
  }

  public void beginTransaction() throws Exception {
    if (connection != null) {
      connection.beginTransaction();
    }
  }

  public void commitTransaction() throws Exception {
    if (connection != null) {
      connection.commitTransaction();
    }
  }

  public void rollbackTransaction() throws Exception {
    if (connection != null) {
      connection.rollbackTransaction();
    }
  }

  /**
   * Each matching datasource overwrites result, so the caller gets the result of the last match in
   * list order. If nothing matches, result is null, the status is "ok" and the response text stays
   * null.
   */
  public Object execute(Command command, Object context, Object input) throws Exception {
    DSRedirectContext dsContext = (DSRedirectContext)context;
    Vector<DSRedirectContext.InputDatasource> list = dsContext.getInputDatasources();
    String cmdName = ((RedirectCommand) command).getRedirectToCommand();
    Object result = null;

    ValueInterface values = createValueInterface(command, input);
    String responseStatus = null;
    String responseText = null;
    writeBeforeLog(dsContext, command, input);
    try {
      for (DSRedirectContext.InputDatasource ids : list) {
        if (ids.conditionTrue(values)) {
          Datasource ds = ids.getDatasource();
          result = ds.execute(cmdName, input);
        }
      }
      responseStatus = STATUS_OK;
      // Response text by result type: a RowList of 3 rows gives "returned 3 rows", a single Row
      // gives "returned 1 row", and any other PCollection gives the generic text. Non-PCollection
      // results leave the text null.
      if (result != null) {
        if (result instanceof PCollection) {
          if (result instanceof RowList) {
            responseText = RETURNED + ((RowList) result).size() + _ROWS;
          }
          else if (result instanceof Row) {
            responseText = RETURNED_1_ROW;
          } else {
            responseText = RETURNED_1_OR_MORE_ELEMENTS;
          }
        }
      }
    } 
    catch (Exception e) {
      // The message is flattened to one line so it fits the single responsetext column of the
      // after-log.
      responseStatus = STATUS_ERROR;
      responseText = StringUtil.replaceAll(e.getMessage(),"\n"," ");
      // The rethrown exception wraps the original as its cause and takes over its stack trace.
      Exception e2 = new Exception(e); 
      e2.setStackTrace(e.getStackTrace());
      throw e2;
    } 
    finally {
      // Runs on success and on failure, so every before-log row gets a matching after-log row.
      writeAfterLog(dsContext, command, input, responseStatus, responseText);
    }
    return result;
  }

  public Iterator createIterator(Command command, Object context, Object input) throws Exception 
  {
    DSRedirectContext dsContext = (DSRedirectContext)context;
    // A cache hit for this input row returns a memory iterator at once, without calling any
    // datasource and without writing logs.
    if (input instanceof Row && dsContext.getCachedRows((Row)input) != null){
      return new MEMSpatialIterator(dsContext.getCachedRows((Row)input), dsContext.getGeoColumn(), false);
    }
    Vector<DSRedirectContext.InputDatasource> list = dsContext.getInputDatasources();
    String cmdName = ((RedirectCommand) command).getRedirectToCommand();
    Iterator iter = new CascadingIterator();
    Connection connection = null;
    ValueInterface values = createValueInterface(command, input);
    String responseStatus = null;
    String responseText = null;
    writeBeforeLog(dsContext, command, input);
    try{
      // The input is normalized to a Row: a Row is used as is, a ValueInterface is converted, and
      // any other input leaves inputRow null.
      Row inputRow = null;
      if (input instanceof Row) {
        inputRow = (Row)input;
      }
      else if (input instanceof ValueInterface){
        inputRow = ValueInterfaceUtil.createRow((ValueInterface)input);
      }
      for (DSRedirectContext.InputDatasource ids : list) {
        if (ids.conditionTrue(values)) {
          Datasource ds = ids.getDatasource();
          // A matching datasource that lacks the command fails here; the failure goes through the
          // catch below and is logged with status "error".
          Command cmd = ds.getCommand(cmdName);
          if (cmd == null)
            throw new Exception("Datasource '" + ds.getName() + " does not implement Command '" + cmdName + "'");
          Endpoint endpoint = ds.getEndpoint();
          // Each matching datasource gets its own connection from its endpoint; the resulting
          // iterators are appended in list order.
          connection = endpoint.createConnection();
          Iterator it = connection.createIterator(cmd, ds.getContext(), inputRow);
          ((CascadingIterator)iter).addIterator(it);
           }
      }
      // The context may wrap or replace the cascaded iterator using the input row. The emptiness
      // check below runs on the composed iterator.
      iter = dsContext.composeIterator(iter, inputRow);
      if (iter.hasNext()){
        responseText = RETURNED_1_OR_MORE_ROWS;
      }
      else{
        responseText = RETURNED_0_ROWS;
      }
      
      // With the row cache on, the iterator is drained into a RowList stored under the input row.
      // The response text then gets the exact count, and a memory iterator over the cached rows is
      // returned instead. The geo column is recorded first so the memory iterator stays spatial.
      // When nothing was read, no cache entry is stored and the text stays "returned 0 rows".
      if (dsContext.useRowCache()){
        if (iter instanceof SpatialIterator) {
          dsContext.setSpatial(true);
          dsContext.setGeoColumn(((SpatialIterator)iter).getGeoColumn());
        }
        RowList rl = getRowList(iter);
        if (rl != null) {
          dsContext.setCachedRows(rl, inputRow);
          responseText = RETURNED + rl.size() + _ROWS;
        }
        iter = new MEMSpatialIterator(dsContext.getCachedRows(inputRow), dsContext.getGeoColumn(), false);
      }
      responseStatus = STATUS_OK;
      return iter;
    }
    catch (Exception e){
      responseStatus = STATUS_ERROR;
      responseText = StringUtil.replaceAll(e.getMessage(),"\n"," ");
      // Unlike execute, this keeps only the original message and stack trace, not the original
      // exception as a cause.
      Exception e2 = new Exception(e.getMessage()); 
      e2.setStackTrace(e.getStackTrace());
      throw e2;
    }
    finally{
      writeAfterLog(dsContext, command, input, responseStatus, responseText);
    }
  }

  private void writeBeforeLog(DSRedirectContext dsContext, Command command, Object input) throws Exception {
    if (dsContext.doWriteLogs()) {
      Row r = createLogRow(command, input, dsContext, LOGPOINT_BEFORE, null, null);
      dsContext.writeBeforeLogs(new RowAdapter(r));
    }
  }

  private void writeAfterLog(DSRedirectContext dsContext, Command command, Object input, String responseStatus, String responseText) throws Exception {
    if (dsContext.doWriteLogs()) {
      Row r = createLogRow(command, input, dsContext, LOGPOINT_AFTER, responseStatus, responseText);
      dsContext.writeAfterLogs(new RowAdapter(r));
    }
  }

  /**
   * Each log row has six columns, all with the same type code. The display name is looked up by
   * the context's datasource name through the global datasource manager.
   */
  private Row createLogRow(Command command, Object input, DSRedirectContext dsContext, String logPoint, String responseStatus, String responseText) throws Exception {
    if (logRowMetadata == null) {
      logRowMetadata = new RowMetadata(0);
      logRowMetadata.add(new ColumnMetadata(DATASOURCE, 5));
      logRowMetadata.add(new ColumnMetadata(DISPLAYNAME, 5));
      logRowMetadata.add(new ColumnMetadata(COMMAND, 5));
      logRowMetadata.add(new ColumnMetadata(LOGPOINT, 5));
      logRowMetadata.add(new ColumnMetadata(RESPONSESTATUS, 5));
      logRowMetadata.add(new ColumnMetadata(RESPONSETEXT, 5));
    }
    Row r = logRowMetadata.createRow();
    r.column(DATASOURCE).set(dsContext.getDatasourceName());
    r.column(DISPLAYNAME).set(GlobalRessources.getInstance().getDatasourceManager().getDatasource(dsContext.getDatasourceName()).getDisplayName());
    r.column(COMMAND).set(command.getName());
    r.column(LOGPOINT).set(logPoint);
    r.column(RESPONSESTATUS).set(responseStatus);
    r.column(RESPONSETEXT).set(responseText);
    // When the input is a Row, the log row is composed after it, so log writers can see the input
    // fields as well.
    if (input != null && input instanceof Row)
      r = Row.compose((Row) input, r);
    return r;
  }

  /**
   * Puts a one-column row holding the command name ahead of the input, so input-datasource
   * conditions can test the command as well as the input fields. With null input the result is
   * null. A non-Row input must be a ValueInterface, or the cast throws ClassCastException.
   */
  private ValueInterface createValueInterface(Command command, Object input) throws ExprException {
    RowMetadata rm = new RowMetadata(0);
    rm.add(new ColumnMetadata(COMMAND, 5));
    Row r = rm.createRow();
    r.column(0).set(command.getName());
    ValueInterface values = null;
    if (input != null) {
      if (input instanceof Row) {
        values = new CascadingAdapter(new RowAdapter(r), new RowAdapter((Row) input));
      } else {
        values = new CascadingAdapter(new RowAdapter(r), (ValueInterface) input);
      }
    }
    return values;
  }

  /**
   * Creates the delegate connection from the given datasource's endpoint only once; later calls
   * keep the first connection.
   */
  private void createInputDatasourceConnectionIfNeeded(Datasource ds) throws Exception {
    if (connection == null) {
      connection = ds.getEndpoint().createConnection();
    }
  }
  /**
   * Reads the iterator to the end. The list is created from the first row's metadata, so an empty
   * iterator returns null. The iterator is closed in finally, even when reading fails.
   */
  private RowList getRowList(Iterator iter) throws Exception{
    try{
      RowList rl = null;
      while (iter.hasNext()) {
        Row r = (Row) iter.next();
        if (rl == null)
          rl = r.getMetadata().createRowList();
        rl.add(r);
      }
      return rl;
    }
    finally{
      if (iter != null)
        iter.close();
    }
  }
}
