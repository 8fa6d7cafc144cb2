package com.vellatra.cbinfo.datasource.impl.csv;

import com.vellatra.cbinfo.datasource.impl.csv.command.CSVReadCommand;
import com.vellatra.cbinfo.datasource.interfaces.Command;
import com.vellatra.cbinfo.datasource.interfaces.Connection;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.global.FileNames;
import com.vellatra.cbinfo.security.PermissionUtil;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;

/**
 * This class implements the Connection interface for files.
 */
public class CSVConnection implements Connection {
	/** Endpoint that this connection belongs to. */
    private CSVEndpoint endpoint = null;

    /**
     * Constructor.
     * @param endpoint Endpoint that this connection belongs to.
     */
    public CSVConnection(CSVEndpoint endpoint) {
    	this.endpoint = endpoint;
    }

    /**
     * Close the connection.
     */
    @Override
    public void close() throws Exception {
    }

    /**
     * Begin transaction.
     */
    @Override
    public void beginTransaction() throws Exception {
    }

    /**
     * Commit open transaction.
     */
    @Override
    public void commitTransaction() throws Exception {
    }

    /**
     * Rollback open transaction.
     */
    @Override
    public void rollbackTransaction() throws Exception {
    }

    /**
     * Execute an operation by reading all rows from the iterator created for the command.
     * @param command Command to execute.
     * @param context Context object of the datasource (a {@link CSVContext}).
     * @param input Input object (optional), a PCollection.
     * @return The rows read, or null if no rows were read.
     */
    @Override
    public Object execute(Command command, Object context, Object input) throws Exception {
    	//	Check permission. Exception thrown if not fulfilled
	   	PermissionUtil.checkEndpointPermission(endpoint, command, context, input);
    	
        // The permission check runs here and again inside createIterator. A null iterator is
        // treated like an empty one.
        Iterator iter = createIterator(command, context, input);
        RowList rl = null;
        while (iter != null && iter.hasNext()) {
            Row r = (Row)iter.next();
            // The row list is built from the first row's metadata. If no rows are read, null is
            // returned instead of an empty list, so callers must handle null.
            if (rl == null) {
                rl = r.getMetadata().createRowList();
            }
            rl.add(r);
        }
        return rl;
    }

    /**
     * Get file path and file name including extension (".txt" or ".csv").
     * @param filename File name, with or without extension.
     * @return File path and file name including the given extension, or ".csv" if the
     * 		file name has no extension.
     * @throws Exception if the extension is neither ".txt" nor ".csv".
     */
    public String getFullPath(String filename) throws Exception {
        int idx = filename.lastIndexOf(".");
        String ext = null;
        // Using idx > 0 instead of idx >= 0 means a name whose only dot is the first character,
        // such as ".csv", counts as having no extension, and ".csv" is appended.
        if (idx > 0) {
            ext = filename.substring(idx);
            // The extension keeps its case, so "a.TXT" is accepted and ".TXT" is passed on
            // unchanged.
            if (!ext.equalsIgnoreCase(".txt") && !ext.equalsIgnoreCase(".csv")) {
                throw new Exception("Wrong file extension on csv file. Can only be .csv or .txt");
            }
        }
        // The file is always resolved in the endpoint's directory. A name without an extension
        // gets ".csv".
        return FileNames.getFilename(endpoint.getDirectory(), filename, ext == null ? ".csv" : ext);
    }

    /**
     * Create an iterator from operation. Used if the operation returns an iterator, e.g. a
     * 		search (read) operation.
     * @param command Command to execute. Only {@link CSVReadCommand} is supported.
     * @param context Context object of the datasource (a {@link CSVContext}).
     * @param input Input object (optional), a PCollection.
     * @return Iterator created from operation.
     */
    @Override
    public Iterator createIterator(Command command, Object context, Object input) throws Exception {
    	//	Check permission. Exception thrown if not fulfilled
	   	PermissionUtil.checkEndpointPermission(endpoint, command, context, input);
    	
        // A non-PCollection input fails here with a ClassCastException. A null input is passed on
        // as null.
        PCollection pcol = (PCollection)input;
        if (command instanceof CSVReadCommand) {
            CSVReadCommand csvCommand = (CSVReadCommand)command;
            return csvCommand.createIterator(this, (CSVContext)context, pcol);
        } else {
            // Any command other than a CSVReadCommand is rejected before a file is touched.
            throw new Exception("Command '" + command.getName() + "' not supported on endpoint '" + endpoint.getName() + "'");
        }
    }
}
