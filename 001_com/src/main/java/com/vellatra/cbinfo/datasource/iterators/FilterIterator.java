/*
 * Passes through only those rows of a base iterator for which a predicate holds, plugging into
 * AbstractReadAheadIterator through its getModifiedRow hook. The optional maxResults is handed to
 * the base class; the two-argument constructor uses Long.MAX_VALUE.
 */
package com.vellatra.cbinfo.datasource.iterators;

import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.jdaf.expression.Predicate;
import com.vellatra.jdaf.expression.RowAdapter;
import com.vellatra.jdaf.pcollection.Row;

public class FilterIterator extends AbstractReadAheadIterator
{
	private Predicate predicate  = null;
	
	public FilterIterator(Iterator  baseIterator, Predicate predicate) throws Exception
	{
		this(baseIterator, predicate, Long.MAX_VALUE);
	}

	public FilterIterator(Iterator baseIterator, Predicate predicate, long maxResults) throws Exception
	{
		super(baseIterator, maxResults);
		this.predicate        = predicate;        
	}
	
	@Override
	protected void finalize() throws Throwable 
	{	
		try
		{
			this.predicate = null;
		}
		finally
		{
			super.finalize();
		}
	}
	
	@Override
	protected Row getModifiedRow(Row baseRow) throws Exception
	{
		// When no position is known, -1 is passed to the predicate as the row position.
		return this.getModifiedRow(baseRow, -1L);
	}
	
	@Override
	protected Row getModifiedRow(Row baseRow, long position) throws Exception
	{
		// Returns null for a rejected row and the same row object for an accepted one. Any
		// evaluation failure is rethrown with the filter expression in its message, keeping the
		// original exception as cause and keeping its stack trace.
		try
		{
			if (!predicate.evaluate(new RowAdapter(baseRow, position)))
			{
				return null;
			}
			else
			{
				return baseRow;
			}			
		}
		catch (Exception e)
		{
			Exception e2 = new Exception("Error filtering rows with filter '" + predicate.getExpressionString() + "'. " + e.getMessage(), e);
			e2.setStackTrace(e.getStackTrace());
			throw e2;
		}
		
	}	
}
