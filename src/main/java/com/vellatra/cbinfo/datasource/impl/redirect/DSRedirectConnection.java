/*
 * Dispatches a RedirectCommand through a DSRedirectContext. execute runs the target command by
 * name on each input datasource whose condition accepts the command name and input. createIterator
 * chains iterators from the same datasources into one and can serve or fill a per-input row cache.
 * Both calls write a "before" log row first and an "after" row in a finally block, and rethrow
 * failures as plain Exceptions. The connection field is used by close and the transaction calls,
 * which do nothing while it is null.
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
import com.vellatra.cbinfo.datasource.iterators.ConnectionCloserIterator;
import com.vellatra.cbinfo.datasource.iterators.PagingIterator;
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

/**
 * Connection that redirects a command to every input datasource whose
 * condition holds for the current command name and input, writing log rows
 * before and after each call.
 */
public class DSRedirectConnection implements Connection {
    /**
     * Texts stored in the responsetext column of the after log row.
     */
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

    /**
     * Column names of the log rows; COMMAND also names the column that conditions see in
     * createValueInterface.
     */
    private static final String COMMAND = "command";
    private static final String DISPLAYNAME = "displayname";
    private static final String DATASOURCE = "datasource";
    private static final String LOGPOINT = "logpoint";
    private static final String RESPONSESTATUS = "responsestatus";
    private static final String RESPONSETEXT = "responsetext";

    /**
     * Held connection; close releases it and resets it to null, and the transaction methods skip
     * their call while it is null.
     */
    private Connection connection = null;
    /**
     * Built on the first log row and reused for the lifetime of this connection.
     */
    private RowMetadata logRowMetadata = null;

    @Override
    public void close() throws Exception {
        if (connection != null) {
            connection.close();
            connection = null;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        // close also runs when the object is finalized, and super.finalize runs even if close
        // throws.
        try {
            close();
        } finally {
            super.finalize();
        }
    }

    @Override
    public void beginTransaction() throws Exception {
        if (connection != null) {
            connection.beginTransaction();
        }
    }

    @Override
    public void commitTransaction() throws Exception {
        if (connection != null) {
            connection.commitTransaction();
        }
    }

    @Override
    public void rollbackTransaction() throws Exception {
        if (connection != null) {
            connection.rollbackTransaction();
        }
    }

    @Override
    public Object execute(final Command command, final Object context, final Object input) throws Exception {
        // The context must be a DSRedirectContext and the command a RedirectCommand, or the casts
        // throw ClassCastException. The datasources are asked for the redirect target name, not
        // command.getName().
        final DSRedirectContext dsContext = (DSRedirectContext) context;
        final Vector<DSRedirectContext.InputDatasource> list = dsContext.getInputDatasources();
        final String cmdName = ((RedirectCommand) command).getRedirectToCommand();

        Object result = null;
        final ValueInterface values = createValueInterface(command, input);

        String responseStatus = null;
        String responseText = null;

        writeBeforeLog(dsContext, command, input);

        try {
            // Every datasource whose condition holds runs the command in list order, and result is
            // overwritten each time. Only the last match's return value is kept; with no match,
            // null is returned.
            for (final DSRedirectContext.InputDatasource ids : list) {
                if (ids.conditionTrue(values)) {
                    final Datasource ds = ids.getDatasource();
                    result = ds.execute(cmdName, input);
                }
            }
            responseStatus = STATUS_OK;
            // Only PCollection results get a response text: a RowList of 3 gives "returned 3 rows"
            // and a Row gives "returned 1 row". null or any other type leaves the text null in the
            // after log.
            if (result != null) {
                if (result instanceof PCollection) {
                    if (result instanceof RowList) {
                        responseText = RETURNED + ((RowList) result).size() + _ROWS;
                    } else if (result instanceof Row) {
                        responseText = RETURNED_1_ROW;
                    } else {
                        responseText = RETURNED_1_OR_MORE_ELEMENTS;
                    }
                }
            }
        } catch (final Exception e) {
            // The message goes into the log with newlines turned into spaces. The rethrown
            // Exception keeps the message and the original stack trace, but not the original
            // exception type.
            responseStatus = STATUS_ERROR;
            responseText = StringUtil.replaceAllIgnoreCase(e.getMessage(), "\n", " ");
            final Exception e2 = new Exception(e.getMessage());
            e2.setStackTrace(e.getStackTrace());
            throw e2;
        } finally {
            // The after row is written on success and on failure; on failure it carries status
            // "error".
            writeAfterLog(dsContext, command, input, responseStatus, responseText);
        }

        return result;
    }

    @Override
    public Iterator createIterator(final Command command, final Object context, final Object input) throws Exception {
        final DSRedirectContext dsContext = (DSRedirectContext) context;

        // A Row input that already has cached rows is answered from memory, with no datasource
        // call and no log rows.
        if (input instanceof Row) {
            if (dsContext.getCachedRows((Row) input) != null) {
                return new MEMSpatialIterator(dsContext.getCachedRows((Row) input), dsContext.getGeoColumn(), false);
            }
        }

        final Vector<DSRedirectContext.InputDatasource> list = dsContext.getInputDatasources();
        final String cmdName = ((RedirectCommand) command).getRedirectToCommand();

        Connection connection = null;
        Iterator iter = new CascadingIterator();
        final ValueInterface values = createValueInterface(command, input);

        String responseStatus = null;
        String responseText = null;

        writeBeforeLog(dsContext, command, input);

        try {
            // Datasources receive a Row: a ValueInterface input is converted, and any other input
            // passes null.
            Row inputRow = null;
            if (input instanceof Row) {
                inputRow = (Row) input;
            } else if (input instanceof ValueInterface) {
                inputRow = ValueInterfaceUtil.createRow((ValueInterface) input);
            }

            for (final DSRedirectContext.InputDatasource ids : list) {

                if (ids.conditionTrue(values)) {
                    final Datasource ds = ids.getDatasource();
                    final Command cmd = ds.getCommand(cmdName);
                    if (dsContext.isDebug()) {
                        dsContext.debug("Redirecting to datasource '" + ds.getName() + "' command '" + cmdName + "'");
                    }
                    // A matching datasource that lacks the target command stops the whole call,
                    // and the catch block then closes the iterator built so far.
                    if (cmd == null) {
                        throw new Exception(
                                "Datasource '" + ds.getName() + "' does not implement Command '" + cmdName + "'");
                    }
                    Iterator it = null;
                    // Paging datasources get a PagingIterator from their page start, end, step and
                    // end-of-data settings. Others get a new connection from their endpoint,
                    // wrapped with its iterator in a ConnectionCloserIterator.
                    if (ids.isPaging()) {
                        if (dsContext.isDebug()) {
                            dsContext.debug("Datasource '" + ds.getName() + "' u");
                        }
                        it = new PagingIterator(ds, cmd, inputRow, ids.getPageStart(), ids.getPageEnd(),
                                ids.getPageStep(), ids.isPageEofOnException(), ids.getPageEofPredicate());
                    } else {
                        final Endpoint endpoint = ds.getEndpoint();
                        connection = endpoint.createConnection();
                        it = connection.createIterator(cmd, ds.getContext(), inputRow);
                        it = new ConnectionCloserIterator(it, connection);
                    }
                    ((CascadingIterator) iter).addIterator(it);
                }
            }
            // The context may wrap the cascaded iterator using the input row; the hasNext check
            // below runs on that composed iterator.
            iter = dsContext.composeIterator(iter, inputRow);

            if (iter.hasNext()) {
                responseText = RETURNED_1_OR_MORE_ROWS;
            } else {
                responseText = RETURNED_0_ROWS;
            }

            // Materialize the rows so later calls with the same input are served from the cache
            if (dsContext.useRowCache()) {
                // The spatial flag and geo column are recorded before draining, so the memory
                // iterator built below uses this iterator's geometry column.
                if (iter instanceof SpatialIterator) {
                    dsContext.setSpatial(true);
                    dsContext.setGeoColumn(((SpatialIterator) iter).getGeoColumn());
                }
                // getRowList drains and closes iter. For an empty iterator it returns null, so
                // nothing is cached and the text stays "returned 0 rows"; 12 rows give "returned
                // 12 rows".
                final RowList rl = getRowList(iter);
                if (rl != null) {
                    dsContext.setCachedRows(rl, inputRow);
                    responseText = RETURNED + rl.size() + _ROWS;
                }
                // The caller gets a fresh memory iterator over the cached rows because the
                // original one has been consumed.
                iter = new MEMSpatialIterator(dsContext.getCachedRows(inputRow), dsContext.getGeoColumn(), false);
            }
            responseStatus = STATUS_OK;
        } catch (final Exception e) {
            // Besides logging the failure, the iterator built so far is closed before the error is
            // rethrown.
            responseStatus = STATUS_ERROR;
            responseText = StringUtil.replaceAllIgnoreCase(e.getMessage(), "\n", " ");
            try {
                iter.close();
            } catch (final Exception closeException) {
                // The original exception is reported below.
            }
            final Exception e2 = new Exception(e.getMessage());
            e2.setStackTrace(e.getStackTrace());
            throw e2;
        } finally {
            writeAfterLog(dsContext, command, input, responseStatus, responseText);
        }
        return iter;
    }

    private void writeBeforeLog(final DSRedirectContext dsContext, final Command command, final Object input)
            throws Exception {
        // Log rows are built only when the context asks for logs; the before row has null status
        // and text.
        if (dsContext.doWriteLogs()) {
            final Row r = createLogRow(command, input, dsContext, LOGPOINT_BEFORE, null, null);
            dsContext.writeBeforeLogs(new RowAdapter(r));
        }
    }

    private void writeAfterLog(final DSRedirectContext dsContext, final Command command, final Object input,
            final String responseStatus, final String responseText) throws Exception {
        if (dsContext.doWriteLogs()) {
            final Row r = createLogRow(command, input, dsContext, LOGPOINT_AFTER, responseStatus, responseText);
            dsContext.writeAfterLogs(new RowAdapter(r));
        }
    }

    private Row createLogRow(final Command command, final Object input, final DSRedirectContext dsContext,
            final String logPoint, final String responseStatus, final String responseText) throws Exception {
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
        // The display name is looked up through the global datasource manager under this redirect
        // datasource's own name.
        r.column(DISPLAYNAME).set(GlobalRessources.getInstance().getDatasourceManager()
                .getDatasource(dsContext.getDatasourceName()).getDisplayName());
        // Records the incoming command's name, not the redirect target.
        r.column(COMMAND).set(command.getName());
        r.column(LOGPOINT).set(logPoint);
        r.column(RESPONSESTATUS).set(responseStatus);
        r.column(RESPONSETEXT).set(responseText);

        // A Row input is combined with the log row through Row.compose; other input types add
        // nothing to the log.
        if (input != null) {
            if (input instanceof Row) {
                r = Row.compose((Row) input, r);
            }
        }

        return r;
    }

    /**
     * Builds what the datasources' conditions are tested against: a one-column row holding the
     * command name, cascaded ahead of the input. Returns null for null input. A non-Row input must
     * be a ValueInterface, or the cast throws ClassCastException.
     */
    private ValueInterface createValueInterface(final Command command, final Object input) throws ExprException {
        final RowMetadata rm = new RowMetadata(0);
        rm.add(new ColumnMetadata(COMMAND, 5));
        final Row r = rm.createRow();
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
     * Only the first call opens a connection; later calls keep it until close resets the field to
     * null.
     */
    private void createInputDatasourceConnectionIfNeeded(final Datasource ds) throws Exception {
        if (connection == null) {
            connection = ds.getEndpoint().createConnection();
        }
    }

    /**
     * Collects every row into a RowList created from the first row's metadata, and returns null
     * for an empty iterator. Items must be Rows, and the iterator is closed in every case,
     * including when next or add throws.
     */
    private RowList getRowList(Iterator iter) throws Exception {
        try {
            RowList rl = null;
            while (iter.hasNext()) {
                final Row r = (Row) iter.next();
                if (rl == null) {
                    rl = r.getMetadata().createRowList();
                }
                rl.add(r);
            }
            return rl;
        } finally {
            if (iter != null) {
                iter.close();
            }
        }
    }

}
