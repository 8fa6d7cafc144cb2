/*
 * Wraps a spatial iterator and returns copies of its rows with the geometry column replaced by its
 * buffer at the distance given to the constructor. The index of the geometry column is looked up
 * once, from the first row, using the wrapped iterator's geo column name. That index is then
 * reused for every later row. Other calls pass straight through to the wrapped iterator.
 */
package com.vellatra.cbinfo.datasource.iterators;

import com.vellatra.cbinfo.datasource.interfaces.SpatialIterator;
import com.vellatra.jdaf.pcollection.Row;
import com.vividsolutions.jts.geom.Geometry;

/**
 * Modifies a spatial cursor so all geometires are enlarged by the distance supplied in the constructor.
 * Note the parent RowMetada is not altered.
 * 
 *
 */
public class BufferIterator implements SpatialIterator
{
    private SpatialIterator masterIterator = null;
    /**
     * Stays -1 until the first next, then is cached, so every row must have the geometry at the
     * same position as the first row.
     */
    private int geoColumnIdx = -1;
    /**
     * Passed to the JTS Geometry.buffer call; a negative value shrinks polygons instead of
     * enlarging them.
     */
    private double distance = 0;
    
    public BufferIterator(SpatialIterator masterIterator, double distance) throws Exception
    {
        this.masterIterator = masterIterator;
        this.distance = distance;
    }
    
    protected void finalize() throws Throwable
    {
        try
        {
            close();
        }
        finally
        {
            super.finalize();
        }
    }
    
    /**
     * @see com.vellatra.cbinfo.datasource.interfaces.Iterator#reset()
     */
    public void reset() throws Exception
    {
        masterIterator.reset();
    }

    /**
     * @see com.vellatra.cbinfo.datasource.interfaces.Iterator#close()
     */
    public void close() throws Exception
    {
        if (masterIterator != null)
        {
            masterIterator.close();
            masterIterator = null;
        }
    }

    /**
     * @see com.vellatra.cbinfo.datasource.interfaces.SpatialIterator#getGeoColumn()
     */
    public String getGeoColumn()
    {
        return masterIterator.getGeoColumn();
    }

    /**
     * @see com.vellatra.cbinfo.datasource.interfaces.Iterator#hasNext()
     */
    public boolean hasNext() throws Exception
    {
        return masterIterator.hasNext();
    }

    /**
     * @see com.vellatra.cbinfo.datasource.interfaces.Iterator#next()
     */
    public Object next() throws Exception
    {
        Row r = (Row) masterIterator.next();
        // The buffered geometry is set on the result of copy(), not on the row the wrapped
        // iterator returned.
        r = r.copy().toRow();

        if (geoColumnIdx < 0)
            geoColumnIdx = r.getMetadata().columnIndex(masterIterator.getGeoColumn());
        
        Geometry g = r.column(geoColumnIdx).toGeometry();
        // Example: with distance 10, a point becomes a polygon approximating a circle of radius
        // 10.
        g = g.buffer(distance);
        
        r.column(geoColumnIdx).set(g);
        return r;
    }
}
