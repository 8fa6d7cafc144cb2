/*
 * Connects stream commands to a single endpoint. Commands whose name starts with "read" are run
 * through createIterator, and the context turns the iterator into a row list. Other commands run
 * directly, and their contexts are remembered so later calls can reach their file tables. Commit
 * flushes those file tables, and close flushes and resets them and then drops the endpoint and the
 * remembered contexts.
 */
package com.vellatra.cbinfo.datasource.impl.stream;

import com.vellatra.cbinfo.datasource.impl.stream.command.STREAMCommand;
import com.vellatra.cbinfo.datasource.impl.stream.command.STREAMReadCommand;
import com.vellatra.cbinfo.datasource.interfaces.Command;
import com.vellatra.cbinfo.datasource.interfaces.Connection;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.Row;
import com.sun.org.apache.xalan.internal.xsltc.runtime.Hashtable;

import java.util.Enumeration;

public class STREAMConnection implements Connection {

    private STREAMEndpoint endpoint = null;
    private Hashtable contextHash = new Hashtable();

    public STREAMConnection(STREAMEndpoint endpoint) throws Exception {
        this.endpoint = endpoint;
    }

    protected void finalize() throws Throwable {
        try {
        // Cleanup at garbage collection goes through close, so open file tables are flushed and
        // reset.
        close();
        } finally {
            super.finalize();
        }
    }

    public void close() throws Exception {
        finishStreams(true, true);
        // Once these are null, execute stops recording contexts, and a second close finds no
        // streams to finish.
        contextHash = null;
        endpoint = null;
    }

    /**
     * Transactions are not tracked; only commit and close act on the streams.
     */
    public void beginTransaction() throws Exception {

    }

    public void commitTransaction() throws Exception{
        // Flushes without resetting, so file tables stay open and later writes keep appending.
        finishStreams(true, false);
    }

    /**
     * Does nothing; rows already written or flushed stay in the files.
     */
    public void rollbackTransaction() throws Exception{

    }



    public Object execute(Command command, Object context, Object input) throws Exception {
        if (command == null) {
            throw new Exception("Command is null");
        }
        if (!(command instanceof STREAMCommand)) {
            throw new Exception("Only STREAMCommand objects supportet");
        }
        if (input != null && !(input instanceof PCollection)) {
            throw new Exception("Only PCollection objects supportet");
        }

        PCollection pcol = (PCollection) input;


        // The path is chosen by a case-insensitive name prefix; for example, "readAll" takes the
        // iterator path, which requires a STREAMReadCommand, and casts the input to a Row.
        if(command.getName().toLowerCase().startsWith("read")) {
            Iterator iter = createIterator(command, context, input);
            return ((STREAMContext)context).getRowList(iter, (Row)input); 
        } else {
            STREAMCommand streamCommand = (STREAMCommand) command;
            if (context != null && contextHash != null) {
                // The context is stored as its own key, so writing again with the same context
                // keeps a single entry that finishStreams will flush.
                contextHash.put(context, context);
            }
            return streamCommand.execute(endpoint, (STREAMContext)context, pcol);
        }
    }

    public Iterator createIterator(Command command, Object context, Object input) throws Exception {
        if (command == null) {
            throw new Exception("Command is null");
        }
        if (!(command instanceof STREAMReadCommand)) {
            throw new Exception("Only STREAMReadCommand objects supportet");
        }
        if (input != null && !(input instanceof PCollection)) {
            throw new Exception("Only PCollection objects supportet");
        }

        STREAMReadCommand streamCommand = (STREAMReadCommand) command;
        PCollection pcol = (PCollection) input;


        return streamCommand.createIterator(endpoint, (STREAMContext)context, pcol);
    }

    /**
     * Visits every recorded context that has a file table; flush writes out buffered data, and
     * reset closes the stream and clears its mode.
     */
    private void finishStreams(boolean flush, boolean reset) throws Exception {
        if (contextHash!=null) {
            // for alle filene
            Enumeration iter = contextHash.keys();
            while (iter!=null && iter.hasMoreElements()) {
                STREAMContext context = (STREAMContext)contextHash.get(iter.nextElement());
                if (context!=null) {
                    StreamInterface si = context.getFileTable();
                    if (si!=null) {
                        if (flush) {
                            si.flush();
                        }
                        if (reset) {
                            si.reset();
                        }
                    }
                }
            }
        }
    }
}
