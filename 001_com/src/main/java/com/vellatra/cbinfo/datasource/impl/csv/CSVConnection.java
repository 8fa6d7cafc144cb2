/*
 * Serves CSV data for one endpoint directory: execute asks createIterator for an iterator from the
 * read command and gathers its rows into one RowList. getFullPath maps a requested file name to a
 * path inside the endpoint directory and accepts only .csv or .txt extensions. The transaction and
 * close calls do nothing.
 */
package com.vellatra.cbinfo.datasource.impl.csv;

import com.vellatra.cbinfo.datasource.impl.csv.command.CSVReadCommand;
import com.vellatra.cbinfo.datasource.interfaces.Command;
import com.vellatra.cbinfo.datasource.interfaces.Connection;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.global.FileNames;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;

import java.io.File;

/**
 * Represents a connection on a CSV endpoint.
 */
public class CSVConnection implements Connection {

    private CSVEndpoint endpoint = null;

    public CSVConnection(CSVEndpoint endpoint) {
        this.endpoint = endpoint;
    }

    public void close() throws Exception {
        
    }    

    public void beginTransaction() throws Exception {
        
        
    }

    public void commitTransaction() throws Exception {
        
        
    }

    public void rollbackTransaction() throws Exception {
        
        
    }

    /**
     * Returns null rather than an empty list when the iterator is null or yields no rows, because
     * the RowList is only built from the first row's metadata.
     */
    public Object execute(Command command, Object context, Object input) throws Exception {
        Iterator iter = createIterator(command, context, input);
        RowList rl = null;
        while (iter != null && iter.hasNext()) {
            Row r = (Row) iter.next();
            if (rl == null) {
                rl = r.getMetadata().createRowList();
            }
            rl.add(r);
        }
        return rl;
    }
    
    public String getFullPath(String filename) throws Exception {
        // Because idx must be greater than 0, a name like ".csv" counts as having no extension and
        // gets the ".csv" default.
        int idx = filename.lastIndexOf(".");
        String ext = null;
        if (idx >0) {
            ext = filename.substring(idx);
            if (ext.equalsIgnoreCase(".txt") || ext.equalsIgnoreCase(".csv")) {
                //ok
            } else {
                throw new Exception("wrong fileextention on csv file. can only be csv or txt");
            }
        }
        String fullPath = FileNames.getFilename(this.endpoint.getDirectory(), filename, (ext==null?".csv":ext) );
        String dir = this.endpoint.getDirectory();
        // Canonical paths resolve ".." and symbolic links first: with directory /data/csv,
        // "../x.csv" becomes /data/x.csv, whose ancestors never equal /data/csv, so the call
        // throws.
        File base = new File(dir == null ? "" : dir).getCanonicalFile();
        File target = new File(fullPath).getCanonicalFile();
        if (!isInside(base, target)) {
            throw new Exception("csv file '" + filename + "' is not located in the endpoint directory");
        }
        return fullPath;
    }

    /**
     * Returns true only if some ancestor of target equals base, so a target equal to base itself
     * is not inside.
     */
    private static boolean isInside(File base, File target) {
        for (File p = target.getParentFile(); p != null; p = p.getParentFile()) {
            if (p.equals(base)) {
                return true;
            }
        }
        return false;
    }

    public Iterator createIterator(Command command, Object context, Object input) throws Exception {
        // Only CSVReadCommand is handled; the input must be a PCollection and the context a
        // CSVContext.
        PCollection pcol = (PCollection)input;
        if (command instanceof CSVReadCommand) {
            CSVReadCommand csvCommand = (CSVReadCommand) command;
            return csvCommand.createIterator(this, (CSVContext)context, pcol);
        } 
        throw new Exception("Command '" + command.getName() + "' not supported on endpoint '" + this.endpoint.getName() + "'");
    }
}
