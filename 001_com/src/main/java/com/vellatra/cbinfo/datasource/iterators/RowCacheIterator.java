package com.vellatra.cbinfo.datasource.iterators;

import com.vellatra.cbinfo.datasource.impl.memory.MEMIterator;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.datasource.interfaces.SpatialIterator;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;

/**
 * This class implements a rudimentary row cache enabling scrollability.
 */
public class RowCacheIterator implements SpatialIterator {
	private final int BUILDING_CACHE = 1;		// Building cache...
	private final int USING_CACHE = 2;			// Using the cache...
	private Iterator baseIterator = null;		// The iterator caching rows.
	private RowList cache = null;
	private MEMIterator memIterator = null;		// Iterator used to retrieve cached rows.
	private String geoColumn=null;				// Name of the geometry column.
	/**
	 * Starts by building the cache. Only reset switches to USING_CACHE, and only once at least one
	 * row has been cached.
	 */
	private int mode = BUILDING_CACHE;			// Are we building cache (or using it).

	public RowCacheIterator( Iterator _iterator ) throws Exception {
		baseIterator=_iterator;
		if ( _iterator instanceof SpatialIterator)
			geoColumn=((SpatialIterator)_iterator).getGeoColumn();
	}

	//----------------------------------------------------------------
    // Release the cache and close the base iterator.
    //----------------------------------------------------------------
	protected void finalize() throws Throwable {
		try {
			close();
		}
		finally {
			super.finalize();
		}
	}

	//----------------------------------------------------------------
    // Will reposition the cache iterator at the beginning
    // of the cached elements.
	//----------------------------------------------------------------
	public  void  reset() throws Exception {
		// Before any row has been read there is no cache, so reset does nothing. The base iterator
		// itself is never reset.
		if ( memIterator!=null ) {
			memIterator.reset();
			mode = USING_CACHE;
		}
	}

	//----------------------------------------------------------------
    // Close the base iterator and release the cache.
	//----------------------------------------------------------------
	public  void  close() throws Exception {
		if ( baseIterator!=null) { baseIterator.close(); baseIterator=null; }
		if ( memIterator!=null) {	// Close and release our cache -> ensuring resources are reused.
			memIterator.close();
			memIterator=null;
		}
		if ( cache!=null) { cache.removeAll(); cache=null; }
	}

	public boolean hasNext() throws Exception {
		boolean found = false;
		// Are we using the cache? Note: Cache is initially set to be read
		// from when/if calling reset (before using the base-iterator explicitly).
		if ( memIterator!=null && mode==USING_CACHE ) {
			found = memIterator.hasNext();
		}
		// Are we reading from our base-iterator and have rows?
		if ( !found && baseIterator!=null ) {
			found = baseIterator.hasNext();
			if ( found )
				mode=BUILDING_CACHE;
		}
		return found;		
	}

	//----------------------------------------------------------------
    // Return next element.
    //----------------------------------------------------------------
	public Object next() throws Exception {
		Row r = null;
		// Are we using the cache?
		if ( mode == USING_CACHE )
			r = (Row) memIterator.next();
		// Are we reading from base-iterator and have rows?
		if ( r==null && baseIterator!=null ) {
			r = (Row) baseIterator.next();
			if ( r!=null) {
				mode = BUILDING_CACHE;
				// Every row taken from the base iterator is cached, so a later reset replays it.
				addToCache(r);
			}
		}
		return r;
	}
	
	//----------------------------------------------------------------
    // Will return the row at given position in the cache.
	// If row is is beyond cache, then the cache will be filled with 
	// up to requested position from the base-iterator.
	// Returns null if the position cannot be reached.
	// Note: Be carefull, this may fill up a heck of a resource.
	//----------------------------------------------------------------
	public Row getRow(int _pos) throws Exception {
		if ( cache!=null && _pos>=0 && _pos<cache.size() ) {
			return cache.row(_pos);
		}
		// Reads forward, caching each row, until the position is in the cache or the base ends.
		// For example, with 3 rows cached, getRow(5) reads until 6 rows are cached.
		while ( hasNext() && ( cache==null || _pos>=cache.size() ) ) {
			next();
		}
		return ( cache!=null && _pos<cache.size() ) ? cache.row(_pos) : null;
	}

	//----------------------------------------------------------------
    // Copy all remaining elements into the row cache of this cache iterator.
    //----------------------------------------------------------------
	public void copyAllToCache() throws Exception {
		// Resetting first replays rows already cached, so the loop drains the cache before pulling
		// the remaining rows from the base iterator.
		reset();		// Note: detect cached elements and copy - otherwise we may be forgoing elements.
		while ( hasNext() ) next();
		// Leaves the iterator positioned at the first cached row.
		reset();
	}
	
	/****************************************************
	/* PRIVATE
	****************************************************/

	//----------------------------------------------------------------
    // Will create the cache if not initially created.
    //----------------------------------------------------------------
	private void addToCache( Row _r ) throws Exception {
		if ( cache==null) {
			// The cache takes the metadata of the first row read.
			cache = _r.getMetadata().createRowList();
			// The cache and its iterator are created together, so memIterator is non-null exactly
			// when a cache exists.
			memIterator = new MEMIterator(cache,true);
		}
		cache.add(_r);
	}

    // ------------------------------------------------------------------------------------
    // Name of the geometry column.
    // ------------------------------------------------------------------------------------
    public String  getGeoColumn() {
    	return geoColumn;
    }

    // ------------------------------------------------------------------------------------
    // Enables us to get rid of concurrently used rows - possibly the same as the rows
    // being processed/or read from base-iterators.
    // Note: Open base iterators are not closed.
    // ------------------------------------------------------------------------------------
    public void releaseCachedRows() throws Exception  {
       	if ( memIterator!=null) {	// Close and release our cache -> ensuring resources are reused.
          	memIterator.close();
           	memIterator=null;
           	// Unlike close, the list is dropped without removeAll, and the base iterator is left
           	// open.
           	cache=null;
       	}
    	// Releases a chain of nested cache iterators recursively.
    	if ( baseIterator!=null && baseIterator instanceof RowCacheIterator) {
    		((RowCacheIterator) baseIterator).releaseCachedRows();
    	}
    }

}
