/*
 * Base type for raster commands. It keeps the name given at construction for getName and has no
 * description. Subclasses must implement execute. createIterator throws unless a subclass
 * overrides it, so iteration works only for commands that provide it. remove clears the name.
 */
package com.vellatra.cbinfo.datasource.impl.raster.command;

import com.vellatra.cbinfo.datasource.impl.raster.RASTERConnection;
import com.vellatra.cbinfo.datasource.impl.raster.RASTERContext;
import com.vellatra.cbinfo.datasource.interfaces.Command;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.jdaf.pcollection.PCollection;

public abstract class RASTERCommand implements Command{
	private String commandName = null;
	
	public RASTERCommand(String _commandName)
	{
		commandName = _commandName;
	}
	
	public void remove() throws Exception
	{
		commandName = null;
	}

	public String getName() {
		return commandName;
	}

	public String getDescription() {
		return null;
	}

	public abstract Object execute(RASTERConnection cn, RASTERContext context, PCollection input) throws Exception;
	
	public Iterator createIterator(RASTERConnection cn, RASTERContext context, PCollection input) throws Exception
	{
		throw new Exception("Iterator not support on this commandtype");
	}

  
}
