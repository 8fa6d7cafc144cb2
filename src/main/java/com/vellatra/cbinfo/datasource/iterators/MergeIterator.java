package com.vellatra.cbinfo.datasource.iterators;

import com.vellatra.cbinfo.datasource.interfaces.SpatialIterator;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.PrecisionModel;

/**
 * Passes through the rows of the source SpatialIterator that have
 * no geometry (unless mustIntersect is set). Rows with a geometry
 * are not returned.
 */

public class MergeIterator implements SpatialIterator {
    /**
     * Uses the same one-row buffer scheme as the other iterators here, but each buffered list
     * holds at most one row.
     */
    private SpatialIterator sourceIterator = null;	// Source row stream/iterator.
	private String geoColumn=null;					// Name of the geometry column.
	private final PrecisionModel pm = new PrecisionModel();	// Shared precision model -> used in all geometries.
	private final GeometryFactory gFact = new GeometryFactory(pm,0);	// Shared geometry factory -> used in all geometries.
    private boolean closeIterators=false;
	private boolean mustIntersect = false;			// If TRUE then rows without geometry are not passed through.
    private RowList bufferRowList = null;			// Buffer of processed row(s).
    private int bufferIndex = 0;					// Buffer index.

    public MergeIterator(SpatialIterator _sourceIterator, boolean _mustIntersect, boolean _closeIterators) throws Exception {
    	sourceIterator = _sourceIterator;
    	closeIterators = _closeIterators;
    	mustIntersect = _mustIntersect;
        if ( sourceIterator.getGeoColumn()==null ) {
            // Falls back to "shape_wkt" when the source iterator names no geometry column.
            geoColumn="shape_wkt";
        } else {
        	geoColumn=sourceIterator.getGeoColumn();
        }
    }

	//----------------------------------------------------------------
    // Phlush the cache and close underlying iterators
    // if closeIterators is set and then close this iterator.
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
    // If this spatial iterator is invoked with closeIterators flag set,
	// then close the sourceIterator before closing this iterator.
   	// Flushes the row buffer.
	//----------------------------------------------------------------
	public  void  close() throws Exception {
		// Close buffer row list if any.
		if ( bufferRowList!=null) { bufferRowList.removeAll(); bufferRowList=null; }
		// Close source iterator.
		if ( closeIterators ) {
			// The source iterator is closed only when closeIterators was set. Otherwise the caller
			// keeps ownership of it and must close it.
			sourceIterator.close(); sourceIterator=null;
		}
	}

	public boolean hasNext() throws Exception {
		fillBufferIfNeeded();								// Fills the row buffer if it is empty.
		return !bufferEmpty();
	}

	//----------------------------------------------------------------
    // Return the next buffered row.
    //----------------------------------------------------------------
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
    	sourceIterator.reset();
        if ( bufferRowList!=null ) bufferRowList.removeAll();
        bufferRowList=null;
        bufferIndex=0;
    }

    public String  getGeoColumn() {
    	return geoColumn;
    }


    
    /****************************************************
    /* PRIVATE
    ****************************************************/
    
    // If buffer is empty get next source rows using the source iterator.
    private void fillBufferIfNeeded() throws Exception {
   		// Keeps reading until a row is buffered or the source ends. Rows with geometry, and all
   		// rows when mustIntersect is set, are skipped without ending the iteration.
   		while ( bufferEmpty() && sourceIterator.hasNext() ) {
   			// Every row of the previous list has been returned by this point, so it is emptied
   			// before a new list replaces it.
   			if ( bufferRowList!=null) bufferRowList.removeAll();
   			Geometry			g			= null;
   			Row					sourceRow	= null;
   			while ( sourceRow==null && sourceIterator.hasNext() ) {
   				sourceRow=(Row) sourceIterator.next();
   				g=sourceRow.column(geoColumn).toGeometry();
   			}
   			// Create our row list to hold the source row.
   			bufferRowList = sourceRow.getMetadata().createRowList();
   			bufferIndex=0;
   			// Rows without geometry are added directly to the buffer list unless mustIntersect is set.
   			if ( g==null && !mustIntersect ) {
   	   			// A copy of the source row is buffered rather than the row returned by the source
   	   			// iterator.
   	   			Row r=sourceRow.copy().toRow();
				bufferRowList.add(r);
   			}
   		}    	
    }

    private boolean bufferEmpty() throws Exception {
    	return ( bufferRowList==null || bufferIndex>=bufferRowList.size() );
    }

}
