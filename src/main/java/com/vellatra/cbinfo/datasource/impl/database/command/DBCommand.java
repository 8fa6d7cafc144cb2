/*
 * Base for database commands. It holds the command name and a debug flag that subclasses read
 * through isDebug(). Subclasses must supply execute and remove, and createIterator throws unless a
 * subclass overrides it, so only those subclasses can stream rows.
 */
package com.vellatra.cbinfo.datasource.impl.database.command;

import com.vellatra.cbinfo.datasource.impl.database.DBContext;
import com.vellatra.cbinfo.datasource.interfaces.Command;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.rowstorage.server.PConnection;

public abstract class DBCommand implements Command
{
	private String commandName = null;
	private boolean debug = false;

	public DBCommand(String commandName)throws Exception
	{
		this.commandName = commandName;
	}

	public abstract void remove();

	public String getName()
	{
		return commandName;
	}

	public String getDescription()
	{
		return null;
	}

	public abstract Object execute(PConnection pcon, DBContext context, PCollection input)throws Exception;
	public Iterator createIterator(PConnection pcon, DBContext context, PCollection input)throws Exception
	{
		// Callers get this exception for any command that cannot return rows one at a time.
		throw new Exception("Iterator is not supported for this Command");
	}

	public void setDebug(boolean flag)
	{
		debug = flag;
	}

	public boolean isDebug()
	{
		return debug;
	}
}
