package com.vellatra.cbinfo.datasource.iterators;

import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.datasource.interfaces.SpatialIterator;

/**
 * Wraps an iterator and counts the non-null rows returned since creation, the last reset or close.
 */
public class PositionIterator implements SpatialIterator {
	protected Iterator baseIterator=null;			// output filterIterator <> master parameter iterator
	protected long pos=0 ;							// position counter

	public PositionIterator( Iterator _masterIterator ) {
		baseIterator = _masterIterator;
	}

	/** Close this iterator - so base-iterator is not left open */
	@Override
	public void close() throws Exception {
		baseIterator.close();
		// new position
		pos = 0;
	}

	/** Check if there are more rows */
	@Override
	public boolean hasNext() throws Exception {
		return baseIterator.hasNext();
	}

	/** Get next-row */
	@Override
	public Object next() throws Exception {
		Object o = baseIterator.next();
		// Null results are not counted, so pos equals the number of rows actually delivered.
		if ( o != null )
			pos++;
		return o;
	}

	/** Reset this iterator */
	@Override
	public void reset() throws Exception {
		// reset position
		pos = 0;
		baseIterator.reset();
	}
	
	/** Return TRUE if the base-iterator is a spatial iterator */
	public boolean isSpatialIterator() {
		// Spatial capability follows the wrapped iterator. getGeoColumn returns null when it is
		// not spatial.
		return (baseIterator instanceof SpatialIterator);
	}

	/** Return current position */
	public long getPosition() {
		return pos;
	}
	
	/** Return geometry column name 
	 * (only if base-iterator as spatial iterator) */
	@Override
	public String getGeoColumn() {
		if ( isSpatialIterator() ) 
			return ((SpatialIterator)baseIterator).getGeoColumn();
		else
			return null;
	}
}
