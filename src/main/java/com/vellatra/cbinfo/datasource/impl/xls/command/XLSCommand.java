/*
 * Base class for Excel commands. It stores the command name its subclass passes in. It also
 * declares the execute and createIterator forms that take the Excel connection and context
 * directly; XLSConnection calls these after casting its arguments.
 */
package com.vellatra.cbinfo.datasource.impl.xls.command;

import com.vellatra.cbinfo.datasource.impl.xls.XLSConnection;
import com.vellatra.cbinfo.datasource.impl.xls.XLSContext;
import com.vellatra.cbinfo.datasource.interfaces.Command;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.jdaf.pcollection.PCollection;

public abstract class XLSCommand implements Command
{

	/**
	 * Set once by the constructor. remove clears it, and getName returns null after that.
	 */
	private String commandName = null;
	
	public XLSCommand(String commandName)
	{
		this.commandName = commandName;
	}
	
	//************************************************************************************************************************************************************
	// Command Implementation
	//************************************************************************************************************************************************************



	public String getDescription()	
	{
		// No description is provided, so callers always get null.
		return null;
	}


	public String getName()
	{
		return commandName;
	}


	public void remove() throws Exception
	{
		commandName = null;
	}

	
	//************************************************************************************************************************************************************
	// Public Methods
	//************************************************************************************************************************************************************


	public abstract Object execute(XLSConnection connection, XLSContext context, PCollection input) throws Exception;

	public Iterator createIterator(XLSConnection connection, XLSContext context, PCollection input) throws Exception
	{
		// Default for commands that cannot stream rows; XLSReadCommand overrides it.
		throw new Exception("Iterator not support on this commandtype");
	}

}
