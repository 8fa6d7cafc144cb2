/*
 * Passes the rows of a master iterator through unchanged while running an Execute on each row as
 * it is read.
 */
package com.vellatra.cbinfo.datasource.iterators;

import com.vellatra.cbinfo.datasource.execute.Execute;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.jdaf.pcollection.Row;

public class ExecuteIterator implements Iterator
{
	private Iterator masterIterator = null;
	private Row inputRow            = null;
	private Execute execute         = null;
	
	public ExecuteIterator(Iterator iter, Row inputRow, Execute execute)
	{
		this.masterIterator = iter;
		this.inputRow       = inputRow;
		this.execute        = execute;
	}
	
	public void reset() throws Exception
	{
		this.masterIterator.reset();
	}
	
	public void close() throws Exception
	{
		if (masterIterator != null)
		{
			masterIterator.close();
			masterIterator = null;
		}		
	}
	
	public boolean hasNext() throws Exception
	{
		return masterIterator.hasNext();
	}

	public Object next() throws Exception
	{
		Object next = masterIterator.next();
		Row masterRow = (Row)next;
		
		// doExecute receives the row just read and the fixed input row given at construction. It
		// runs only on next, and runs again for each row read after a reset.
		this.execute.doExecute(masterRow, this.inputRow);
			
		return next;
	}	
}
