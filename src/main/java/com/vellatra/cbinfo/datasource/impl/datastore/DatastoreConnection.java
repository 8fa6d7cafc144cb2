/*
 * Routes datastore commands to their own execute methods, passing each one the DatastoreContext
 * and the input Row. execute accepts the four datastore command types and returns a result only
 * for insert and read. createIterator accepts only read and wraps its RowList in a MEMIterator.
 * The close and transaction methods do nothing, and the endpoint is used only in error messages.
 */
package com.vellatra.cbinfo.datasource.impl.datastore;

import com.vellatra.cbinfo.datasource.impl.datastore.command.DatastoreDeleteCommand;
import com.vellatra.cbinfo.datasource.impl.datastore.command.DatastoreInsertCommand;
import com.vellatra.cbinfo.datasource.impl.datastore.command.DatastoreReadCommand;
import com.vellatra.cbinfo.datasource.impl.datastore.command.DatastoreUpdateCommand;
import com.vellatra.cbinfo.datasource.impl.memory.MEMIterator;
import com.vellatra.cbinfo.datasource.interfaces.Command;
import com.vellatra.cbinfo.datasource.interfaces.Connection;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;

public class DatastoreConnection implements Connection
{
    private DatastoreEndpoint endpoint = null;

    public DatastoreConnection (DatastoreEndpoint datastoreEndpoint)
    {
	endpoint = datastoreEndpoint;
    }

    public void close() throws Exception
    {
	return;
    }

    public void beginTransaction() throws Exception
    {
	return;
    }

    public void commitTransaction() throws Exception
    {
	return;
    }

    public void rollbackTransaction() throws Exception
    {
	return;
    }

    /**
     * Context must be a DatastoreContext and input a Row, or the casts throw. A null command, or
     * any command type not handled below, throws an Exception naming the command and the endpoint.
     */
    public Object execute(Command command, Object Context, Object input) throws Exception
    {
	DatastoreContext datastoreContext    = (DatastoreContext) Context;
	Row inputRow                         = (Row) input;
	PCollection result  =  null;


	if (command == null)
	    throw (new Exception("Command null"));
	else if (command instanceof DatastoreInsertCommand)
	{
	    DatastoreInsertCommand insertCommand = (DatastoreInsertCommand) command;
	    result  = insertCommand.execute(datastoreContext, inputRow);
	}
	else if (command instanceof DatastoreReadCommand)
	{
	    DatastoreReadCommand readCommand = (DatastoreReadCommand) command;
	    result  = readCommand.execute(datastoreContext, inputRow);
	}
	else if (command instanceof DatastoreDeleteCommand)
	{
	    DatastoreDeleteCommand deleteCommand = (DatastoreDeleteCommand) command;
	    // Delete and update return nothing, so execute returns null for them.
	    deleteCommand.execute(datastoreContext, inputRow);
	}
	else if (command instanceof DatastoreUpdateCommand)
	{
	    DatastoreUpdateCommand updateCommand = (DatastoreUpdateCommand) command;
	    updateCommand.execute(datastoreContext, inputRow);
	}
	else
	    throw (new Exception("Command '" + command.getName() + "' not supported on endpoint '" + endpoint.getName() + "'"));

	return (result);
    }

    /**
     * Runs a read eagerly and iterates over the resulting RowList in memory. The cast fails if the
     * read returns some other PCollection type.
     */
    public Iterator createIterator(Command command, Object context, Object input) throws Exception
    {
	DatastoreContext datastoreContext   = (DatastoreContext) context;
	Row inputRow                        = (Row) input;
	PCollection result = null;

	if (command == null)
	    throw (new Exception("Command null"));
	else if (command instanceof DatastoreReadCommand)
	{
	    DatastoreReadCommand readCommand    = (DatastoreReadCommand) command;
	    result  = readCommand.execute(datastoreContext, inputRow);

	    return (new MEMIterator((RowList) result, true)); 
	}
	else
	    throw (new Exception("Command '" + command.getName() + "' not supported on endpoint '" + endpoint.getName() + "'"));
    }
}
