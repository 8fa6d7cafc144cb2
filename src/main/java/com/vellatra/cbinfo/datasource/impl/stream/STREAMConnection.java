/*
 * Connection that runs stream commands against one endpoint, checking endpoint permissions before
 * each command. Read commands go through an iterator whose rows the context collects. All other
 * commands run directly, and their contexts are remembered so that commit can flush, and close can
 * flush and reset, the file tables behind them. Transactions do nothing beyond that flush.
 */
package com.vellatra.cbinfo.datasource.impl.stream;

import com.vellatra.cbinfo.datasource.impl.stream.command.STREAMCommand;
import com.vellatra.cbinfo.datasource.impl.stream.command.STREAMReadCommand;
import com.vellatra.cbinfo.datasource.interfaces.Command;
import com.vellatra.cbinfo.datasource.interfaces.Connection;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.security.PermissionUtil;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.Row;

import java.util.Enumeration;
import java.util.Hashtable;

public class STREAMConnection implements Connection 
{
	private STREAMEndpoint endpoint = null;
	private Hashtable contextHash  = new Hashtable();
	
	public STREAMConnection(STREAMEndpoint endpoint) throws Exception
	{
		this.endpoint = endpoint;
	}

	protected void finalize() throws Throwable
	{
		try { close(); }
		finally { super.finalize(); }
	}

	/**
	 * Close all output streams and reset stream
	 */
	public void close() throws Exception
	{
		// Flushes and resets each remembered context's file table before dropping the context
		// table and the endpoint.
		this.finishStreams(true, true);
		contextHash = null;
		endpoint = null;
	}

	public void beginTransaction() throws Exception
	{
		
	}
	
	public void commitTransaction() throws Exception
	{
		// Flush all streams on commit.
		this.finishStreams(true, false);
	}

	public void rollbackTransaction() throws Exception
	{
		// Rollback not supported!
	}
	
	public Object execute(Command command, Object context, Object input) throws Exception
	{
		if (command == null)
			throw new Exception("Command is null");
		else if (command instanceof STREAMCommand == false)
			throw new Exception("Only STREAMCommand objects supportet");
		else if (input != null && input instanceof PCollection == false)
			throw new Exception("Only PCollection objects supportet");
		
		PermissionUtil.checkEndpointPermission(this.endpoint, command, context, input);
		
		PCollection pcol = (PCollection)input;
		// Any command whose name starts with "read", ignoring case, is routed here. createIterator
		// then also requires a STREAMReadCommand, and the input is passed on cast to Row.
		if (command.getName().toLowerCase().startsWith("read") == true)
		{
			Iterator iter = createIterator(command, context, input);
			return ((STREAMContext)context).getRowList(iter, (Row)input);
		}
		else
		{
			STREAMCommand streamCommand = (STREAMCommand)command;
			// commit flushes and close resets the streams of the contexts used here
			contextHash.put(context, context);
			return (streamCommand).execute(this.endpoint, (STREAMContext)context, pcol);
		}
	}
	
	public com.vellatra.cbinfo.datasource.interfaces.Iterator createIterator(Command command, Object context, Object input) throws Exception
	{
		if (command == null)
			throw new Exception("Command is null");
		else if (command instanceof STREAMReadCommand == false)
			throw new Exception("Only STREAMReadCommand objects supportet");
		else if (input != null && input instanceof PCollection == false)
			throw new Exception("Only PCollection objects supportet");
		
		PermissionUtil.checkEndpointPermission(this.endpoint, command, context, input);
		
		STREAMReadCommand streamCommand = (STREAMReadCommand)command;
		PCollection pcol = (PCollection)input;
		return streamCommand.createIterator(this.endpoint, (STREAMContext)context, pcol);
	}
	
	/**
	 * Applies flush and then reset to each context's file table, skipping contexts or tables that
	 * are null; after close the table is null and nothing happens.
	 */
	private void finishStreams(boolean flush, boolean reset) throws Exception
	{
		if (contextHash != null)
		{
			Enumeration iter = contextHash.keys();
			while (iter != null && iter.hasMoreElements())
			{
				STREAMContext context = (STREAMContext)contextHash.get(iter.nextElement());
				if (context != null)
				{
					StreamInterface si = context.getFileTable();
					if (si != null)
					{
						if (flush == true)
							si.flush();
						if (reset == true)
							si.reset();
					}
				}
			}
		}
	}
}
