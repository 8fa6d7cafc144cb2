package com.vellatra.cbinfo.datasource.iterators;

import com.vellatra.cbinfo.datasource.datasourcemanager.Datasource;
import com.vellatra.cbinfo.datasource.interfaces.Command;
import com.vellatra.cbinfo.datasource.interfaces.Connection;
import com.vellatra.cbinfo.datasource.interfaces.SpatialIterator;
import com.vellatra.cbinfo.datasource.util.SpatialUtil;
import com.vellatra.jdaf.global.PolygonSplitter;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.geom.PrecisionModel;

import java.util.List;
import java.util.Vector;

/**
 * This handy little polygon splitter enables us to divide up polygons based on intersections 
 * with lines in this iterators lineWork cache.
 * The iterator passed during construction must return the polygon row(s) to split.
 * The iterator may return a single row as a result of the split.
 */

public class PolygonSplitIterator implements SpatialIterator {
    private SpatialIterator sourceIterator = null;	// Source row stream/iterator.
	private Row inputRow = null;					// Input row...
    private RowList bufferRowList = null;			// Buffer of processed row(s).
    private int bufferIndex = 0;					// Buffer index.
	private String geoColumn=null;					// Name of the geometry column.
    /**
     * Linework the source polygons are split against. It is replaced, not appended to, each time
     * linework is read.
     */
    private Vector<com.vividsolutions.jts.geom.Geometry> lineWork = new Vector<com.vividsolutions.jts.geom.Geometry>();
	private Object lwDatasourceContext=null;		// Context used for reading linework from datasource
	private Connection lwDatasourceConnection=null;	// Connection used for reading linework from datasource
	private Command lwDatasourceCommand=null;		// Command used for reading linework from datasource
	private final PrecisionModel pm = new PrecisionModel();	// Shared precision model -> used in all geometries.
	private final GeometryFactory gFact = new com.vividsolutions.jts.geom.GeometryFactory(pm,0);	// Shared geometry factory -> used in all geometries.
    private boolean closeIterators=false;
	private boolean mustIntersect = false;			// If TRUE then only add the source row if it has geometries...


    
    // ----------------------------------------------------------------------------------------------------------------------------------
	// Use this constructor to make a splitter - Using the passed lineworkIterator to get lineWork.
    // ----------------------------------------------------------------------------------------------------------------------------------
    public PolygonSplitIterator(SpatialIterator _sourceIterator, SpatialIterator _lineworkIterator, boolean _mustIntersect, boolean _closeIterators) throws Exception {
    	sourceIterator = _sourceIterator;
    	closeIterators = _closeIterators;
    	mustIntersect = _mustIntersect;
        if ( sourceIterator.getGeoColumn()==null ) {
            geoColumn="shape_wkt";
        } else {
        	geoColumn=sourceIterator.getGeoColumn();
        }
        // All linework is read here, before any source row. The linework iterator is closed
        // afterwards only when closeIterators is set.
        readLineworkFromIterator(_lineworkIterator, _closeIterators);
    }
    
    // ----------------------------------------------------------------------------------------------------------------------------------
	// Use this constructor to make a splitter - Using the passed datasource to get linework (which matching the bounding box of each source geometry).
    // ----------------------------------------------------------------------------------------------------------------------------------
    public PolygonSplitIterator(SpatialIterator _sourceIterator, Datasource _lineworkDatasource, boolean _mustIntersect, boolean _closeIterators) throws Exception {
    	sourceIterator = _sourceIterator;
    	closeIterators = _closeIterators;
    	mustIntersect = _mustIntersect;
        if ( sourceIterator.getGeoColumn()==null ) {
            geoColumn="shape_wkt";
        } else {
        	geoColumn=sourceIterator.getGeoColumn();
        }
        // Note: Linework is read from the geometries bounding box.
        lwDatasourceContext=_lineworkDatasource.getContext();
        // The connection stays open until close(). Its presence is what makes fillBufferIfNeeded
        // re-read linework for every source geometry.
        lwDatasourceConnection=_lineworkDatasource.getEndpoint().createConnection();
        lwDatasourceCommand=_lineworkDatasource.getCommand("read-spatial");
        // Falls back to the "read" command when the datasource defines no "read-spatial" command.
        if ( lwDatasourceCommand==null ) lwDatasourceCommand=_lineworkDatasource.getCommand("read");
    }


    // ----------------------------------------------------------------------------------------------------------------------------------
    // Phlush the cache and close underlying iterators
    // if closeIterators is set and then close this iterator.
    // ----------------------------------------------------------------------------------------------------------------------------------
	protected void finalize() throws Throwable {
		try {
			close();
		}
		finally {
			super.finalize();
		}
	}

    // ----------------------------------------------------------------------------------------------------------------------------------
    // If this spatial iterator is invoked with closeIterators flag set,
	// then close the sourceIterator before closing this iterator.
   	// Flushes the geometry/shape buffer/cache.
    // ----------------------------------------------------------------------------------------------------------------------------------
	public  void  close() throws Exception {
		// Close buffer row list if any.
		if ( bufferRowList!=null) { bufferRowList.removeAll(); bufferRowList=null; }
		// Close sourceIterator.
		if ( closeIterators && sourceIterator!=null ) {
			// The source iterator is closed only when closeIterators was set. Otherwise the caller
			// keeps ownership of it.
			sourceIterator.close(); sourceIterator=null;
		}
		// Close lineworks...
		if ( lineWork!=null) { lineWork.removeAllElements(); lineWork=null; }
		// The linework connection was opened by this iterator, so it is always closed here,
		// regardless of closeIterators.
		if ( lwDatasourceConnection!=null) { lwDatasourceConnection.close(); lwDatasourceConnection=null; }
	}

	public boolean hasNext() throws Exception {
		fillBufferIfNeeded();								// Fills the row buffer with the split rows of the next source row if empty.
		return !bufferEmpty();
	}

    // ----------------------------------------------------------------------------------------------------------------------------------
    // Return the next split row.
    // ----------------------------------------------------------------------------------------------------------------------------------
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
    
    // ----------------------------------------------------------------------------------------------------------------------------------
    // If buffer is empty get next source rows using the source iterator.
    // ----------------------------------------------------------------------------------------------------------------------------------
    private void fillBufferIfNeeded() throws Exception {
   		// Keeps going until a source row leaves rows in the buffer or the source ends. Rows that
   		// produce nothing are skipped without ending the iteration.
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
   			// Create our row list to hold the split rows.
   			bufferRowList = sourceRow.getMetadata().createRowList();
   			bufferIndex=0;
   			// sourceRow without geometry is added directly to the buffer list unless mustIntersect is set.
   			if ( g==null ) {
   				if ( !mustIntersect ) {
	   	   			Row r=sourceRow.copy().toRow();
					bufferRowList.add(r);
   				}
   				// Restarts the outer loop. If the row was buffered the buffer is no longer empty,
   				// so the loop ends and that row is returned next.
   				continue;
   			}
   			// Note: This will attempt to read linework from the associated datasource if set.
   			if ( lwDatasourceConnection!=null )
   				readLineworkFromDatasource(g); 
   			PolygonSplitter ps = new PolygonSplitter(gFact);
   			// The splitter takes the linework as an array, so the vector is copied into one of the
   			// same size.
   			com.vividsolutions.jts.geom.Geometry[] g2 = new com.vividsolutions.jts.geom.Geometry[lineWork.size()];
   			int i=0;
   			for ( com.vividsolutions.jts.geom.Geometry g3 : lineWork ) {
   				g2[i++]=g3;
   			}
   			List<com.vividsolutions.jts.geom.Polygon> polygonList = ps.split(g, g2);
   			// Note: If mustIntersect is set, rows that are not split into multiple polygons are skipped.
   			if ( mustIntersect && polygonList.size()<=1 ) continue;
   			// Copy split polygon/row(s) to the buffer list.
   			for ( com.vividsolutions.jts.geom.Polygon p : polygonList ) {
   				Row r=bufferRowList.createRow();
   				r.copyValues(sourceRow);
   				r.column(geoColumn).set(p);
   			}
   			bufferIndex=0;
   		}    	
    }

    private void readLineworkFromDatasource(Geometry _g) throws Exception {
    	// Use the this geometries bounding box when reading linework from this datasource...
    	SpatialUtil su=new SpatialUtil();
    	// Each call runs a new query against the datasource for the envelope of this geometry,
    	// widened through addBuffer with 1.0.
    	Row bboxRow=su.getBoundingBoxRow(su.addBuffer(_g.getEnvelopeInternal(), 1.0));
    	SpatialIterator lwIterator = (SpatialIterator) lwDatasourceConnection.createIterator(lwDatasourceCommand, lwDatasourceContext, bboxRow);
    	// The query iterator was created here, so it is always closed after reading.
    	try {
    		readLineworkFromIterator(lwIterator, false);
    	} finally {
    		lwIterator.close();
    	}
    }

    private void readLineworkFromIterator(SpatialIterator _lineworkIterator, boolean closeIterator) throws Exception {
    	// Cleared first so that linework from an earlier read never mixes with this one.
    	if ( lineWork!=null ) lineWork.removeAllElements();
        String lwGeoColumn=null;
        // Falls back to "shape_wkt" when the linework iterator names no geometry column.
        if ( _lineworkIterator.getGeoColumn()==null ) {
            lwGeoColumn="shape_wkt";
        } else {
        	lwGeoColumn=_lineworkIterator.getGeoColumn();
        }
    	while ( _lineworkIterator.hasNext() ) {
			Row r = (Row) _lineworkIterator.next();
			com.vividsolutions.jts.geom.Geometry g = r.column(lwGeoColumn).toGeometry();
			lineWork.add(g);
		}
    	if ( closeIterator ) {
    		_lineworkIterator.close(); 
    		_lineworkIterator=null;
    	}
    }

    private boolean bufferEmpty() throws Exception {
    	return ( bufferRowList==null || bufferIndex>=bufferRowList.size() );
    }

}
