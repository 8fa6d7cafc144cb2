/*
 * Passes through only those base rows whose PositionIterator position lies from first up to and
 * including last. Earlier rows are skipped lazily inside hasNext.
 */
package com.vellatra.cbinfo.datasource.iterators;

import com.vellatra.cbinfo.datasource.interfaces.Iterator;

public class SubsetIterator extends PositionIterator {
		
	private long first = 0;
	private long last = 0;
		
	public SubsetIterator(Iterator baseIterator, long first, long last) {
		super(baseIterator);
		this.first = first;
		this.last = last;	
	}
	
	public boolean hasNext() throws Exception {
		// Skips and discards base rows until the position reaches first or the base iterator runs
		// out.
		while (super.hasNext() && super.getPosition() < first)
			super.next();	

		return super.hasNext() && super.getPosition() <= last;
	}
	
	public Object next() throws Exception {
		this.hasNext(); //spring frem til first, hvis hasNext() ikke er kaldt
		// Past last this returns null instead of reading further.
		if (super.getPosition() <= last)
			return super.next();
		else 
			return null;
	}
}
