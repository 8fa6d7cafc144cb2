/*
 * Implements the read command. createIterator opens the workbook named by the context inside the
 * connection's directory and lets the context wrap the iterator. execute drains that iterator into
 * a single RowList.
 */
package com.vellatra.cbinfo.datasource.impl.xls.command;

import com.vellatra.cbinfo.datasource.impl.xls.XLSConnection;
import com.vellatra.cbinfo.datasource.impl.xls.XLSContext;
import com.vellatra.cbinfo.datasource.impl.xls.XLSIterator;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;

public class XLSReadCommand extends XLSCommand
{

	public XLSReadCommand()
	{
		super("read");
	}

	//************************************************************************************************************************************************************
	// Public Methods
	//************************************************************************************************************************************************************

	
	public Object execute(XLSConnection connection, XLSContext context, PCollection input) throws Exception
	{
		Iterator iterator = null;
		RowList result = null;
		try
		{
			iterator = createIterator(connection, context, input);
			while (iterator.hasNext())
			{
				Row r = (Row) iterator.next();
				// The list is built from the first row's metadata, so if there are no rows at all
				// execute returns null rather than an empty list.
				if (result == null) result = r.getMetadata().createRowList();
				result.add(r);
			}
		}
		finally
		{
			// Runs in finally, so the iterator is closed even if reading fails partway through.
			if (iterator != null) iterator.close();
		}
		return result;
	}

	
	public Iterator createIterator(XLSConnection connection, XLSContext context, PCollection input) throws Exception
	{
		// Input must be null or a Row, because it is passed on to composeIterator cast as a Row.
		if ((input != null) && !(input instanceof Row)) throw new Exception("Only Row objects supported");
		Iterator iter = new XLSIterator(connection.getFullPath(context.getFilename()), context.getRowStartIndex());
		iter = context.composeIterator(iter, (Row) input);
		return iter;
	}
}
