/*
 * Common base for the shapefile commands. It holds the command name given at construction, returns
 * no description and leaves execute to subclasses. createIterator throws by default, so only
 * subclasses that override it can be used for iteration.
 */
package com.vellatra.cbinfo.datasource.impl.shapefile.command;

import com.vellatra.cbinfo.datasource.impl.shapefile.SHPConnection;
import com.vellatra.cbinfo.datasource.impl.shapefile.ShapefileContext;
import com.vellatra.cbinfo.datasource.interfaces.Command;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.jdaf.pcollection.PCollection;

public abstract class SHPCommand implements Command
{
	private String commandName = null;
	
	public SHPCommand(String commandName)
	{
		this.commandName = commandName;
	}
	
	public void remove() throws Exception
	{
		// After removal getName returns null.
		commandName = null;
	}
	

	
	public String getName()
	{
		return commandName;
	}
	
	public String getDescription() {return null;};

	
	public  abstract Object execute(SHPConnection connection, ShapefileContext context, PCollection input) throws Exception;
	
	public  Iterator createIterator(SHPConnection connection, ShapefileContext context, PCollection input) throws Exception
	{
		throw new Exception("Iterator not support on this commandtype");
	}
	

}
