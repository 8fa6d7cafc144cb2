package com.vellatra.cbinfo.datasource.iterators;

import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.datasource.interfaces.SpatialIterator;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowMetadata;

/**
 * This class is used to transform a cursor and remove the column(s) with name supplied.
 * A vector is applied so that all columns with names supplied to the constructor will be removed from
 * the iterator. This is used instead of the version with one column name to increase performance.
 * If used multiple times a high performance penalty will be paid.
 * 
 * Note the parent RowMetada is not altered.
 * 
 *
 */
public class ColumnRemoveIterator implements SpatialIterator
{
    private Iterator masterIterator = null;
    private String[] columnName = null;
    private RowMetadata rowMeta = null;
    
    public ColumnRemoveIterator(Iterator masterIterator, String columnName) throws Exception
    {
        this.masterIterator = masterIterator;
        this.columnName = new String[1];
        this.columnName[0] = columnName;
    }
    
    public ColumnRemoveIterator(Iterator masterIterator, String[] columnName) throws Exception
    {
        this.masterIterator = masterIterator;
        this.columnName = new String[columnName.length];
        int i = 0;
        for (String s :columnName)
            this.columnName[i]=columnName[i++];
        this.columnName = columnName;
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
        // Returned unchanged, even when the geometry column is one of the removed columns.
        if (masterIterator instanceof SpatialIterator)
            return ((SpatialIterator)masterIterator).getGeoColumn();
        else
            return null;
    }

    /**
     * @see com.vellatra.cbinfo.datasource.interfaces.Iterator#hasNext()
     */
    public boolean hasNext() throws Exception
    {
        // After close this returns false, and next returns null, instead of throwing.
        if (masterIterator == null)
            return false;
        return masterIterator.hasNext();
    }

    /**
     * @see com.vellatra.cbinfo.datasource.interfaces.Iterator#next()
     */
    public Object next() throws Exception
    {
        if (masterIterator == null)
            return null;

        Row r = (Row) masterIterator.next();

        if (r != null)
        {
            if (rowMeta == null)
            {
                // Removal is applied once, to metadata composed from the first non-null row; later
                // rows reuse it.
                rowMeta = RowMetadata.compose(r.getMetadata(), null);
                for (String s : columnName)
                    rowMeta.remove(s);
            }

            if (rowMeta != null)
            {
                Row r2 = rowMeta.createRow();
                // Copied by name because removing columns shifts the positions of the remaining
                // ones.
                r2.copyValuesByColumnNames(r);
                r = r2;
            }
        }
            
        return r;
    }
   

}
