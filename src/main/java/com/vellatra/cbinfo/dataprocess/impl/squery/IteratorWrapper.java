package com.vellatra.cbinfo.dataprocess.impl.squery;

import com.vellatra.cbinfo.datasource.interfaces.Connection;
import com.vellatra.cbinfo.datasource.interfaces.SpatialIterator;

/**
 * This class is used to "encapsulate" a iterator together with its connection so that the connection is closed automatically when the
 * iterator is closed.
 */
public class IteratorWrapper implements SpatialIterator
{
	private Connection connection = null;
	private SpatialIterator baseIterator = null;

	public IteratorWrapper(Connection _connection, SpatialIterator iterator)
	{
		connection = _connection;
		baseIterator = iterator;
	}

	public void reset() throws Exception
	{
		baseIterator.reset();
	}

	/**
	 * The iterator is closed before its connection. Both are nulled, so a second close() does
	 * nothing.
	 */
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
			if (connection != null)
			{
				connection.close();
				connection = null;
			}
		}
	}

	/**
	 * Calls after close() fail because baseIterator is null.
	 */
	public boolean hasNext() throws Exception
	{
		return baseIterator.hasNext();
	}

	public Object next() throws Exception
	{
		return baseIterator.next();
	}

	public String getGeoColumn()
	{
		return baseIterator.getGeoColumn();
	}
}
