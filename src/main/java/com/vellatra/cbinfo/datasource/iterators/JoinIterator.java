/*
 * Turns each master row into the rows made by joining it with one fixed input row, and streams
 * those rows one at a time. Both hasNext and next call fillBufferIfNeeded, which reads master rows
 * until a join gives a non-empty list. Rows are then served from that list by bufferIndex. The
 * geometry column comes from the join when the join names one, otherwise from the master iterator
 * if it is spatial.
 */
package com.vellatra.cbinfo.datasource.iterators;

import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.datasource.interfaces.SpatialIterator;
import com.vellatra.cbinfo.datasource.join.Join;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;

public class JoinIterator implements SpatialIterator {
	private Iterator masterIterator=null;			// output filterIterator <> master parameter iterator
	private Row inputRow=null;							// input row (from parent)
	private Join join=null;								// join operator
	private RowList bufferRowList=null;				// buffer for master rows
	private int bufferIndex=0;							// buffer index (for bufferRowList)
	private String geoColumn=null;						// name of the geometry column

    public JoinIterator( Iterator _masterIterator, Row _inputRow, Join _join ) {
        masterIterator=_masterIterator;
        inputRow=_inputRow;
        join=_join;
        
        // A join column name that is blank after trimming counts as unset. If neither source gives
        // a name, geoColumn stays null.
        if ( _join.getGeoColumn()!=null && !_join.getGeoColumn().trim().equals("") ) {
        	geoColumn=_join.getGeoColumn();
        } else if ( _masterIterator instanceof SpatialIterator) {
        	geoColumn=((SpatialIterator) _masterIterator).getGeoColumn();
        }
    }

	protected void finalize() throws Throwable {
		try {
			close();
		}
		finally {
			super.finalize();
		}
	}

	public  void  close() throws Exception {
		// Close buffer row list if any.
		if ( bufferRowList!=null) { bufferRowList.removeAll(); bufferRowList=null; }
		join=null;
		// Close master iterator.
		if ( masterIterator!=null) { masterIterator.close(); masterIterator=null; }
	}

	public boolean hasNext() throws Exception {
		fillBufferIfNeeded();
		return !bufferEmpty();
	}

	public Object next() throws Exception {
		fillBufferIfNeeded();
		if ( !bufferEmpty() ) {
			Row r=bufferRowList.row(bufferIndex);
			bufferIndex++;
			return r;
		}
		return null;
	}

    public void reset()  throws Exception {
    	masterIterator.reset();
        // Dropping the buffer makes the next hasNext or next start joining again from whatever the
        // reset master iterator returns first.
        bufferRowList=null;
        bufferIndex=0;
    }

    public String  getGeoColumn() {
    	return geoColumn;
    }


    
    
    /****************************************************
    /* PRIVATE
    ****************************************************/
    
    // If buffer is empty get the next rows using the master iterator.
    private void fillBufferIfNeeded() throws Exception {
   		// The loop keeps reading while joins give null or empty lists, so master rows that match
   		// nothing are skipped. A null master row leaves the buffer null, so reading goes on.
   		// Example: if row 1 joins to 0 rows and row 2 joins to 2, the loop stops after row 2 with
   		// bufferIndex at 0.
   		while ( bufferEmpty() && masterIterator.hasNext() ) {
   			bufferRowList=null;
   			Row masterRow=(Row) masterIterator.next();
   			if ( masterRow!=null ) {
   				// Apply the join.
   				bufferRowList=join.doJoin(masterRow, inputRow);
   				bufferIndex=0;
   			}
   		}    	
    }

    /**
     * The buffer counts as empty both before the first fill and once bufferIndex reaches the list
     * size.
     */
    private boolean bufferEmpty() throws Exception {
		return ( bufferRowList==null || bufferIndex>=bufferRowList.size() );
    }
    
}
