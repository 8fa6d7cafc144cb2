/*
 * Like SimplifyIterator, copies each row of a spatial master iterator and replaces its geo column
 * with a simplified geometry. Here the geometry comes from JTS's TopologyPreservingSimplifier,
 * which removes vertices within the distance tolerance while keeping the geometry's topology, for
 * example not making polygon rings cross.
 */
package com.vellatra.cbinfo.datasource.iterators;

import com.vellatra.cbinfo.datasource.interfaces.SpatialIterator;
import com.vellatra.jdaf.pcollection.Row;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.simplify.TopologyPreservingSimplifier;

/**
 * <p>Title: SimplifyPreserveIterator</p>
 * <p>Description: Iterator with geo-column, that simplifies the geo-col
 * using method: "simplify(Geometry, double)" of:
 * "com.vividsolutions.jts.simplify.TopologyPreservingSimplifier"
 * </p>
 */
public class SimplifyPreserveIterator implements SpatialIterator {
  private SpatialIterator masterIterator = null;
  /**
   * Looked up once from the first row's metadata and then reused, so all rows must place the geo
   * column at the same index.
   */
  private int geoColumnIdx = -1;
  private double distance = 0d;

  public SimplifyPreserveIterator(SpatialIterator masterIterator, double distance) throws Exception {
    this.masterIterator = masterIterator;
    this.distance = distance;
  }

  protected void finalize() throws Throwable {
    try {
            close();
        } finally {
            super.finalize();
        }
  }

  public void reset() throws Exception {
    masterIterator.reset();
  }

  public void close() throws Exception {
    if(masterIterator != null) {
      masterIterator.close();
      masterIterator = null;
    }
  }

  public String getGeoColumn() {
    return masterIterator.getGeoColumn();
  }

  public boolean hasNext() throws Exception {
    return masterIterator.hasNext();
  }

  public Object next() throws Exception {
    Row r =  (Row)masterIterator.next();

    //Ensure row is not 'read-only'
    r = r.copy().toRow();


    if (geoColumnIdx < 0) {
      //Find out where the geo-column is located
      this.geoColumnIdx = r.getMetadata().columnIndex(masterIterator.getGeoColumn());
    }
    //Update the geo-column
    Geometry g = r.column(geoColumnIdx).toGeometry();
    g = TopologyPreservingSimplifier.simplify(g,this.distance);

    // The geometry is written into the copy, so the row returned by the master iterator keeps its
    // original value.
    r.column(geoColumnIdx).set(g);
    return r;
  }

}
