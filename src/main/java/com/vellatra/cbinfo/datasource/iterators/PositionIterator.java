package com.vellatra.cbinfo.datasource.iterators;

import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.datasource.interfaces.SpatialIterator;

public class PositionIterator implements SpatialIterator
{
	protected Iterator baseIterator = null;
	/** Current position in the ResultSet, also a measure for the number of returned records
	 * (Number of execution of next that will return records) */
	protected long pos = 0;
	/**
	 * No limit until setMaxResults is called.
	 */
	protected long maxResults = Long.MAX_VALUE;

    public PositionIterator(Iterator baseIterator)
    {
    	this.baseIterator = baseIterator;
    }

	public void close() throws Exception 
	{
		this.baseIterator.close();
		// The position restarts at 0 along with closing the base.
		this.pos = 0;
	}

	public boolean hasNext() throws Exception 
	{
		// Once pos reaches maxResults, the base iterator is no longer consulted. A max of 0 yields
		// nothing.
		if (this.pos < this.maxResults)
			return this.baseIterator.hasNext();
		else
			return false;
	}

	public Object next() throws Exception 
	{
		// the test of hasNext, not the method: SubsetIterator.hasNext calls next
		if (this.pos < this.maxResults && this.baseIterator.hasNext())
		{
			Object o = this.baseIterator.next();
			// Null results are not counted, so pos is the number of non-null rows returned.
			if (o != null) pos++;
			return o;
		}
		else
			return null;
	}

	public void reset() throws Exception 
	{
		this.pos = 0;
		this.baseIterator.reset();
	}

	public boolean isSpatialIterator()
	{
		return this.baseIterator instanceof SpatialIterator;
	}
	
	/**
	 * Current position in the result set. Equal to the number of records read.
	 */
	public long getPosition()
	{
		return this.pos;
	}
	
	public String getGeoColumn() 
	{
		if (this.isSpatialIterator())
			return ((SpatialIterator)baseIterator).getGeoColumn();
		else
			return null;
	}

	public void setMaxResults(long max)
	{
		this.maxResults = max;
	}
}
