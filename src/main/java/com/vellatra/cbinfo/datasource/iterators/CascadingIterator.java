package com.vellatra.cbinfo.datasource.iterators;

import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.datasource.interfaces.SpatialIterator;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowMetadata;

import java.util.Vector;

/**
 * This class is used to cascade two or more iterators.
 * 
 * The RowMetadata of the first iterator is used for all rows, so all iterators
 * must have the same metadata, except that the column order are allowed to have different order
 * but the names used must match. Only those columns that match the row metadata from the first
 * iterator will be included.
 * 
 *
 */
public class CascadingIterator implements SpatialIterator
{
    /**
     * Iterators are read in the order they were added; index points at the one currently being
     * drained.
     */
    private Vector<Iterator> list = new Vector<Iterator>();
    private int index = 0;
    private int geoColumnIdx = -1;
    private RowMetadata rowMetadata = null;
    private String geoColumn = null;
    
    public CascadingIterator() throws Exception
    {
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
    
    public void addIterator(Iterator iter)
    {
        list.add(iter);
    }
    
    /**
     * @see com.vellatra.cbinfo.datasource.interfaces.Iterator#reset()
     */
    public void reset() throws Exception
    {
        index = 0;
        geoColumn = null;
        
        for (Iterator iter : list)
        {
            iter.reset();
            // Metadata is cleared so the first row after reset defines it again.
            rowMetadata = null;
        }
    }


    /**
     * @see com.vellatra.cbinfo.datasource.interfaces.Iterator#close()
     */
    public void close() throws Exception
    {
        // Already closed
        if (list == null)
            return;
        
        // Closes every added iterator. list becomes null, so a second close returns at once.
        for (Iterator iter : list)
            iter.close();
        
        list.removeAllElements();
        list = null;
    }


    /**
     * @see com.vellatra.cbinfo.datasource.interfaces.SpatialIterator#getGeoColumn()
     */
    public String getGeoColumn()
    {
        // Taken from the first added iterator only and cached until reset.
        if (geoColumn == null && list != null && list.size() > 0 && list.get(0) instanceof SpatialIterator)
            geoColumn = ((SpatialIterator)list.get(0)).getGeoColumn();
        return geoColumn;
    }


    /**
     * @see com.vellatra.cbinfo.datasource.interfaces.Iterator#hasNext()
     */
    public boolean hasNext() throws Exception
    {
        // Moves past exhausted iterators. index only goes back to zero through reset.
        while (index < list.size())
        {
            if (list.elementAt(index).hasNext())
                return true;
            else
                index++;
        }
        return false;
    }

    /**
     * @see com.vellatra.cbinfo.datasource.interfaces.Iterator#next()
     */
    public Object next() throws Exception
    {
        while (index < list.size())
        {
            if (list.elementAt(index).hasNext())
            {
                Row r = (Row) list.elementAt(index).next();
                if (rowMetadata == null)
                    rowMetadata = r.getMetadata();        
                // Compares by identity. A row with any other metadata instance, even an equal one,
                // is copied by column name into the first row's layout, and columns unknown to
                // that layout are dropped.
                if (rowMetadata == r.getMetadata())
                    return r;
                else
                {
                    Row r2 = rowMetadata.createRow();
                    r2.copyValuesByColumnNames(r);
                    r = r2;
                    return r;
                }
            }
            else
                index++;
        }
        
        // Null once all iterators are exhausted.
        return null;
    }
}
