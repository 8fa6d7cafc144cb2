/*
 * Passes the rows of a base iterator through unchanged and ties a connection's lifetime to it.
 * Closing this iterator, directly or from finalize, closes the base iterator and then the
 * connection.
 */
package com.vellatra.cbinfo.datasource.iterators;

import com.vellatra.cbinfo.datasource.interfaces.Connection;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.datasource.interfaces.SpatialIterator;

public class ConnectionCloserIterator implements SpatialIterator
{
	private Iterator baseIterator = null;
	private Connection connection = null;

	public ConnectionCloserIterator(Iterator baseIterator, Connection connection) throws Exception
	{
		this.connection = connection;
		this.baseIterator = baseIterator;
	}

	public void finalize() throws Throwable 
	{	
		try
		{
			this.close();
		}
		finally
		{
			super.finalize();
		}
	}

	public void close() throws Exception
	{		
		try
		{
			if (baseIterator != null)
			{
				baseIterator.close();
				baseIterator = null;
			}
		}
		finally
		{
			// Runs in finally, so the connection is closed even when closing the base iterator
			// throws. Both fields are set to null, so a repeated close does nothing.
			if (connection != null)
			{
				connection.close();
				connection = null;
			}
		}
	}

	public boolean hasNext() throws Exception 
	{
		return this.baseIterator.hasNext();
	}

	public Object next() throws Exception 
	{
		return this.baseIterator.next();
	}

	public void reset() throws Exception 
	{
		this.baseIterator.reset();
	}

	public String getGeoColumn() 
	{
		if (this.baseIterator instanceof SpatialIterator) 
		{
			return ((SpatialIterator) this.baseIterator).getGeoColumn();
		} 
		else 
		{
			return null;
		}
	}
}
