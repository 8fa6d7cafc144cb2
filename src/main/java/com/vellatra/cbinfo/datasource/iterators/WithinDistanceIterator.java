/*
 * The iterator reads ahead over the first iterator and keeps a row only when its geometry is
 * within the distance of some geometry from the second iterator. With inverse set, it keeps a row
 * only when no such geometry is found. The second iterator is rewound and scanned for every row of
 * the first, which is why it is wrapped in a cache.
 */
package com.vellatra.cbinfo.datasource.iterators;

import com.vellatra.cbinfo.datasource.interfaces.CachingIterator;
import com.vellatra.cbinfo.datasource.interfaces.SpatialIterator;
import com.vellatra.jdaf.pcollection.Row;
import com.vividsolutions.jts.geom.Geometry;

/**
 * Filters the rows of the first iterator, keeping those whose geometry is within (or, if inverse, not within)
 * the given distance of any geometry of the second iterator.
 */
public class WithinDistanceIterator extends AbstractReadAheadIterator {
    private SpatialIterator masterIterator2 = null;
    private int geoColumnIdx1 = -1;
    private int geoColumnIdx2 = -1;
    private double distance = 0.0;
    private boolean inverse = false;


    /**
     * The second iterator is rescanned once per row of the first, so a non-caching one is wrapped
     * in RowCacheIterator to allow reset and replay.
     */
    public WithinDistanceIterator(SpatialIterator masterIterator1, SpatialIterator masterIterator2, double distance, boolean inverse) throws Exception {
        super(masterIterator1);

        if (masterIterator2 != null && !(masterIterator2 instanceof CachingIterator)){
            this.masterIterator2 = new RowCacheIterator(masterIterator2);
        }
        else{
            this.masterIterator2 = masterIterator2;
        }

        this.distance = distance;
        this.inverse = inverse;
    }

  protected void finalize() throws Throwable {
      try {
          close();

      } finally {
          super.finalize();
      }
  }


    @Override
    public void reset() throws Exception {
        super.reset();
        this.masterIterator2.reset();
    }
    @Override
    public void close() throws Exception {
        super.close();
        if (this.masterIterator2 != null){
            this.masterIterator2.close();
            this.masterIterator2 = null;
        }
    }


    @Override
    protected Row getModifiedRow(Row r1) throws Exception {
        if (r1 == null){
            return null;
        }



        this.masterIterator2.reset();
        if (this.geoColumnIdx1 < 0){
            this.geoColumnIdx1 = r1.getMetadata().columnIndex(super.getGeoColumn());
        }
        boolean isWithInDistance = false;

        Geometry g2 = null;
        Geometry g1 = r1.column(this.geoColumnIdx1).toGeometry();

        // The scan stops at the first geometry within distance, since one match settles the
        // result.
        while (g1 != null && !isWithInDistance && this.masterIterator2.hasNext()){
            Row r2 = (Row)this.masterIterator2.next();
            if (r2 != null){
                if (this.geoColumnIdx2 < 0){
                    this.geoColumnIdx2 = r2.getMetadata().columnIndex(this.masterIterator2.getGeoColumn());
                }
                g2 = r2.column(this.geoColumnIdx2).toGeometry();
                if (g1 != null && g2 != null){
                    isWithInDistance = g1.isWithinDistance(g2, this.distance);
                }
            }
        }

        boolean ok = this.inverse ? !isWithInDistance : isWithInDistance;
        if (ok){
            return r1;
        }
       else{
            return null;
        }
    }



}
