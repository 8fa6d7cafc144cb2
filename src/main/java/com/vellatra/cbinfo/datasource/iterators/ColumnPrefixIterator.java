/*
 * Wraps an iterator and returns rows in which every column name carries a fixed prefix, while
 * types and column order stay the same. The renamed metadata is built once, from the first
 * non-null row, and cached. Each row is then copied into a fresh row of that metadata by position.
 * getGeoColumn applies the same prefix to the wrapped iterator's geo column name, so the name it
 * reports matches the renamed rows.
 */
package com.vellatra.cbinfo.datasource.iterators;

import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.datasource.interfaces.SpatialIterator;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowMetadata;

/**
 * This class is used to transform a cursor so all column names are prefixed with the prefix
 * supplied to the constructor.
 * 
 * Note the parent RowMetada is not altered.
 * 
 *
 */
public class ColumnPrefixIterator implements SpatialIterator
{
    private Iterator masterIterator = null;
    private String columnNamePrefix = null;
    /**
     * Built lazily and kept across reset; later rows are assumed to have the first row's column
     * count and order.
     */
    private RowMetadata rowMeta = null;
    
    public ColumnPrefixIterator(Iterator masterIterator, String prefix) throws Exception
    {
        this.masterIterator = masterIterator;
        this.columnNamePrefix = prefix;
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
        String name = null;
    
        // Returns null when the wrapped iterator is not spatial.
        if (masterIterator instanceof SpatialIterator)
            name = getNewName(((SpatialIterator)masterIterator).getGeoColumn());
        return name;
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

        if (r != null && rowMeta == null)
        {
            // Starts empty, and one column is added for each source column in the same order, so
            // positions line up with the source row.
            rowMeta = new RowMetadata(0);
            RowMetadata oldRm = r.getMetadata();
            for (int i=0;i<oldRm.size();i++)
            {
                ColumnMetadata oldCm = oldRm.column(i);
                // Example: prefix "a_" turns column "NAME" with type index t into "a_NAME" with
                // the same type index t.
                ColumnMetadata cm = new ColumnMetadata(getNewName(oldCm.getName()), oldCm.getType().getIndex());
                rowMeta.add(cm);
            }
        }
        
        if (r == null)
            return null;
        Row r2 = rowMeta.createRow();
        // Values are copied by position, which works because the order is kept; the names now
        // differ, so copying by name could not pair them.
        r2.copyValues(r);
        return r2;
    }
    
    private String getNewName(String name)
    {
        // A null prefix leaves every name unchanged, and the iterator then only copies rows.
        if (name == null || columnNamePrefix == null)
            return name;
        else
            return columnNamePrefix+name; 
    }

}
