/*
 * Yields every row of iterator1 and then every row of iterator2, exposing iterator1's geometry
 * column when it is spatial and null otherwise. iteratorCount records which side is active. close
 * also closes the optional connection con2.
 */
package com.vellatra.cbinfo.datasource.iterators;

import com.vellatra.cbinfo.datasource.interfaces.Connection;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.datasource.interfaces.SpatialIterator;

public class UnionIterator implements SpatialIterator {
	
	private Iterator iterator1 = null;
	private Iterator iterator2 = null;
	private Connection con2 = null;
	/**
	 * 1 while iterator1 is being read; becomes 2 once iterator1 reports no more rows, and stays
	 * there until reset.
	 */
	private int iteratorCount = 1;
	
	public UnionIterator(Iterator iterator1, Iterator iterator2) throws Exception {
		this.iterator1 = iterator1;
		this.iterator2 = iterator2;
	}
	
	public UnionIterator(Iterator iterator1, Iterator iterator2, Connection con2) throws Exception {
		this(iterator1, iterator2);
		this.con2 = con2;
	}
	
	protected void  finalize() throws Throwable {
		  try {
			  close();
		  }
		  finally {
		    super.finalize();  
		  }
	}
	
	public  String getGeoColumn() {
		if(iterator1 instanceof SpatialIterator)
			return ((SpatialIterator)iterator1).getGeoColumn();
		else
			return null;
	}
	
	
	public void reset() throws Exception {
		iterator1.reset(); 
		iterator2.reset(); 
		iteratorCount = 1;
	}
	
	public void close() throws Exception {
		if (iterator1 != null) {
			iterator1.close(); 
			iterator1 = null;
		}
		if (iterator2 != null) {
			iterator2.close();
			iterator2 = null;
		}
		
		if (con2 != null) {
			con2.close();
			con2 = null;
		}
	}
	
	public boolean hasNext() throws Exception {
		// After the switch to the second side, iterator1 is no longer queried, even if it would
		// yield rows again.
		if (iterator1 != null && iteratorCount==1) {
			if (iterator1.hasNext())
				return true;
			else
				iteratorCount++;
		}
		
		if (iterator2 != null)
			return iterator2.hasNext();
		else
			return false;
	}
	
	public Object next() throws Exception {
		// Repeats the check made in hasNext, so next also switches sides correctly when it is
		// called without a preceding hasNext.
		if (iterator1 != null && iteratorCount==1) {
			if (iterator1.hasNext())
				return iterator1.next();
			else
				iteratorCount++;
		}
		
		if (iterator2 != null)
			return iterator2.next();
		else
			return null;
	}
}
