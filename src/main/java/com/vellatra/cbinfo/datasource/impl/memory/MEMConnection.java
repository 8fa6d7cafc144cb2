/*
 * Connection to the in-memory endpoint. Transactions and close do nothing. execute and
 * createIterator only check the argument types and hand the endpoint, the context cast to
 * MEMContext and the input PCollection to the command, which does the work.
 */
package com.vellatra.cbinfo.datasource.impl.memory;

import com.vellatra.cbinfo.datasource.impl.memory.command.MEMCommand;
import com.vellatra.cbinfo.datasource.impl.memory.command.MEMReadCommand;
import com.vellatra.cbinfo.datasource.interfaces.Command;
import com.vellatra.cbinfo.datasource.interfaces.Connection;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.jdaf.pcollection.PCollection;

public class MEMConnection implements Connection
{
    private MEMEndpoint endpoint = null;

    public MEMConnection(MEMEndpoint endpoint) throws Exception
    {
        this.endpoint = endpoint;
    }

    /**
     * finalize calls close, which currently has nothing to release.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            close();
        }
        finally {
            super.finalize();
        }
    }

    @Override
    public void close() throws Exception {}

    @Override
    public void beginTransaction() throws Exception {}

    @Override
    public void commitTransaction() throws Exception {}

    @Override
    public void rollbackTransaction() throws Exception {}

    @Override
    public Object execute(Command command, Object context, Object input) throws Exception
    {
        if ( !(command instanceof MEMCommand))
            throw new Exception("Only MEMCommand objects supportet");
        // A null input is allowed and reaches the command as a null PCollection.
        if ( input != null && !(input instanceof PCollection))
            throw new Exception("Only PCollection objects supportet");

        PCollection pcol = (PCollection)input;
        MEMCommand memCommand = (MEMCommand)command;
        // The context is cast without a check; a non-MEMContext context throws ClassCastException.
        return memCommand.execute(endpoint, (MEMContext)context, pcol);
    }

    @Override
    public Iterator createIterator(Command command, Object context, Object input) throws Exception
    {
        // Only MEMReadCommand instances can produce iterators; the other commands go through
        // execute.
        if ( !(command instanceof MEMReadCommand))
            throw new Exception("Only MEMSelectCommand objects supportet");
        if ( input != null && !(input instanceof PCollection))
            throw new Exception("Only PCollection objects supportet");

        MEMReadCommand memCommand = (MEMReadCommand)command;
        PCollection pcol = (PCollection)input;
        // The read command builds the iterator; this connection keeps no reference to it.
        return memCommand.createIterator(endpoint, (MEMContext)context, pcol);

    }

}
