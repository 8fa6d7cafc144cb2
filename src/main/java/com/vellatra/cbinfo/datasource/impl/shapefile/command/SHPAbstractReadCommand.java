/*
 * Base for read commands: execute asks the subclass for an iterator, drains it row by row into a
 * RowList and returns that list. A finally block closes the iterator even when reading throws, as
 * long as one was created. Subclasses only supply createIterator.
 */
package com.vellatra.cbinfo.datasource.impl.shapefile.command;

import com.vellatra.cbinfo.datasource.impl.shapefile.SHPConnection;
import com.vellatra.cbinfo.datasource.impl.shapefile.ShapefileContext;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;

public abstract class SHPAbstractReadCommand  extends SHPCommand
{
	
	public SHPAbstractReadCommand(String commandName) { super(commandName);}
	

	public void remove() throws Exception
	{
		super.remove();
	}
	

	public  Object execute(SHPConnection connection, ShapefileContext context, PCollection input) throws Exception
	{
		com.vellatra.cbinfo.datasource.interfaces.Iterator iterator = null;
		RowList result = null;
		try
		{
			iterator = createIterator(connection,context,input);
			while (iterator != null && iterator.hasNext())
			{
				Row r = (Row) iterator.next();
				// The list is built from the first row's metadata. A null iterator or one with no
				// rows therefore makes execute return null, not an empty list.
				if (result == null) result = r.getMetadata().createRowList();
				result.add(r);
			}
		}
		finally
		{
			if (iterator != null) iterator.close();
		}
		return result;
	}
	
	public abstract Iterator createIterator(SHPConnection connection, ShapefileContext context, PCollection input) throws Exception;
	

		
}
