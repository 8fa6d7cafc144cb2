/*
 * Passes rows from a spatial master iterator through unchanged except for the geo column. That
 * column's geometry is replaced by its Douglas-Peucker simplification at the given distance
 * tolerance. Each row is copied first, so the change does not touch the row the master returned.
 */
package com.vellatra.cbinfo.datasource.iterators;

import com.vellatra.cbinfo.datasource.interfaces.SpatialIterator;
import com.vellatra.jdaf.pcollection.Row;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.simplify.DouglasPeuckerSimplifier;

/**
 * <p>Title: Simplify</p>
 * <p>Description: Iterator with geo-column, that simplifies the geo-col
 * using method: Geometry com.vividsolutions.jts.simplify.DouglasPeuckerSimplifier.simplify(Geometry geo, double distance)
 * </p>
 */
public class SimplifyIterator implements SpatialIterator {
  private SpatialIterator masterIterator = null;
  /**
   * Found from the first row's metadata and reused for all later rows, so every row must have the
   * geo column at the same position.
   */
  private int geoColumnIdx = -1;
  private double distance = 0d;

  public SimplifyIterator(SpatialIterator masterIterator, double distance) throws Exception {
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
    // Larger distances remove more vertices. Unlike the simplifier used by
    // SimplifyPreserveIterator, this algorithm does not guarantee that the result keeps the
    // original topology.
    g = DouglasPeuckerSimplifier.simplify(g,this.distance);

    r.column(geoColumnIdx).set(g);
    return r;
  }

}
