/*
 * Binds one endpoint to command calls on the Excel datasource. It checks and casts the generic
 * command, context and input arguments. It then passes itself to the command, so the command can
 * build file paths through getFullPath. The transaction methods and close have no work to do,
 * because each read loads its file per call and the connection keeps no resource.
 */
package com.vellatra.cbinfo.datasource.impl.xls;

import com.vellatra.cbinfo.datasource.impl.xls.command.XLSCommand;
import com.vellatra.cbinfo.datasource.impl.xls.command.XLSReadCommand;
import com.vellatra.cbinfo.datasource.interfaces.Command;
import com.vellatra.cbinfo.datasource.interfaces.Connection;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.global.FileNames;
import com.vellatra.jdaf.pcollection.PCollection;

public class XLSConnection implements com.vellatra.cbinfo.datasource.interfaces.Connection
{

	private XLSEndpoint endpoint = null;


	//************************************************************************************************************************************************************
	// Constructors
	//************************************************************************************************************************************************************


	public XLSConnection(XLSEndpoint ep) throws Exception
	{
		endpoint = ep;
	}


	//************************************************************************************************************************************************************
	// Connection implementation
	//************************************************************************************************************************************************************


	public void beginTransaction() throws Exception
	{

	}


	public void close() throws Exception
	{

	}


	public void commitTransaction() throws Exception
	{

	}


	public Iterator createIterator(Command command, Object context, Object input) throws Exception
	{
		// Only the read command may iterate; the check rejects every other command type.
		if (!(command instanceof XLSReadCommand)) throw new Exception("Only XLSReadCommand objects supportet");
		if ((input != null) && !(input instanceof PCollection)) throw new Exception("Only PCollection objects supportet");
		XLSReadCommand xlsCommand = (XLSReadCommand) command;
		PCollection pcol = (PCollection) input;
		return xlsCommand.createIterator(this, (XLSContext) context, pcol);
	}


	public Object execute(Command command, Object context, Object input) throws Exception
	{
		// Any XLSCommand may be executed here. The context must be an XLSContext, or the cast
		// below throws ClassCastException.
		if (!(command instanceof XLSCommand)) throw new Exception("Only XLSCommand objects supportet");
		if ((input != null) && !(input instanceof PCollection)) throw new Exception("Only PCollection objects supportet");
		PCollection pcol = (PCollection) input;
		XLSCommand xlsCommand = (XLSCommand) command;
		return xlsCommand.execute(this, (XLSContext) context, pcol);
	}


	public String getFullPath(String filename)
	{
		// The endpoint directory, the context's file name and the ".xls" extension are passed to
		// FileNames to form the path.
		return FileNames.getFilename(endpoint.getDirectory(), filename, ".xls");
	}


	public void rollbackTransaction() throws Exception
	{

	}

	@Override
	protected void finalize() throws Throwable
	{
		// The try/finally makes super.finalize run even if close throws.
		try {close();} finally {super.finalize();}
	}
}
