/*
 * Returns no rows when the source can yield at least limit rows, and otherwise passes them
 * through. The first check counts up to limit rows, then resets the cache so those rows can be
 * replayed.
 */
package com.vellatra.cbinfo.datasource.iterators;

import com.vellatra.cbinfo.datasource.interfaces.Iterator;

/**
 * Return 0 records if 'limit' or more records can be returned
 * 
 *
 */
public class EmptyOnLimitIterator extends RowCacheIterator {
	private long limit=Long.MAX_VALUE;
	private long count=-1;
	
	public EmptyOnLimitIterator(Iterator baseIterator, long limit) throws Exception {
		super(baseIterator);
		this.limit=limit;
	}
	public boolean hasNext() throws Exception {
		return !isLimit() && count!=0 ?super.hasNext():false;
	}
	public Object next() throws Exception {
		return !isLimit() && count!=0 ?super.next():null;
	}
	public boolean isLimit() throws Exception {
		if( count<0 ) {
			count=0;
			// With limit 3, a source of five rows counts 3 and comes back empty, a two-row source
			// passes through, and an empty one counts 0.
			for( long i=0;i<limit && count<limit && super.hasNext();i++ ) {
				super.next();
				count++;
			}				
			super.reset();
		}
		if( count>=limit )
			return true;
		else
			return false;
	}
}
