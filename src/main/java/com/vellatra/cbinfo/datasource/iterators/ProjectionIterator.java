/*
 * Passes each master row on as a copy whose geometry has been run through the Transformer. The
 * geometry column index is looked up once, from the first row's metadata, and reused for every
 * later row. All rows are therefore expected to share that column layout.
 */
package com.vellatra.cbinfo.datasource.iterators;

import com.vellatra.cbinfo.datasource.interfaces.SpatialIterator;
import com.vellatra.cbinfo.transformation.Transformer;
import com.vellatra.jdaf.pcollection.Row;
import com.vividsolutions.jts.geom.Geometry;

public class ProjectionIterator implements SpatialIterator {
	private SpatialIterator masterIterator=null;		// output filterIterator <> master parameter iterator
	private int geoColumnIdx = -1;						// Index of the column to project geometries on.
	private Transformer trans = null;					// Projection descriptor.

    public ProjectionIterator( SpatialIterator _masterIterator, Transformer _transformer ) throws Exception {
        masterIterator=_masterIterator;
        trans=_transformer;
    }

	protected void finalize() throws Throwable {
		try {
			close();
		}
		finally {
			super.finalize();
		}
	}

	public  void  reset() throws Exception {
		masterIterator.reset();
	}

	public  void  close() throws Exception {
		if ( masterIterator!=null) { masterIterator.close(); masterIterator=null; }
	}

	public String  getGeoColumn() {
		return masterIterator.getGeoColumn();
	}

	public boolean hasNext() throws Exception {
		return masterIterator.hasNext();
	}

	public Object next() throws Exception {
		Row r=(Row) masterIterator.next(); 
		r=r.copy().toRow();
		// An index of -1 means the column has not been looked up yet. reset does not clear it.
		if ( geoColumnIdx<0) {
			geoColumnIdx = r.getMetadata().columnIndex(masterIterator.getGeoColumn());
		}
		Geometry g=r.column(geoColumnIdx).toGeometry();
		// The return value of transform is ignored, so the projected result must be the geometry
		// written back on the next line.
		trans.transform(g);
		r.column(geoColumnIdx).set(g);
		return r;
	}
}
