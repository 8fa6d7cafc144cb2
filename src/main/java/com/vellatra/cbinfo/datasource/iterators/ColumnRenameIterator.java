/*
 * Wraps an iterator and returns rows whose columns are renamed through a Properties map from old
 * names to new names, keeping types and order. Columns with no entry in the map keep their names.
 * The renamed metadata is built once, from the first non-null row, and each row is copied into it
 * by position. getGeoColumn passes the wrapped iterator's geo column name through the same lookup,
 * so the name it reports matches the renamed rows.
 */
package com.vellatra.cbinfo.datasource.iterators;

import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.datasource.interfaces.SpatialIterator;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowMetadata;

import java.util.Properties;

/**
 * This class is used to transform a cursor and rename the columns with names supplied.
 * All columns with names supplied to the constructor will be renamed.
 * Note the parent RowMetada is not altered.
 * 
 *
 */
public class ColumnRenameIterator implements SpatialIterator
{
    private Iterator masterIterator = null;
    /**
     * Keys are old column names and values are new ones; each column name is tried exactly as
     * written, then lower-cased, then upper-cased.
     */
    private Properties columnRenames = null;
    private RowMetadata rowMeta = null;
    
    public ColumnRenameIterator(Iterator masterIterator, Properties columnRenames) throws Exception
    {
        this.masterIterator = masterIterator;
        this.columnRenames = columnRenames;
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

        // Only the first non-null row's metadata is read; later rows are copied into this layout
        // by position without any check.
        if (r != null && rowMeta == null)
        {
            rowMeta = new RowMetadata(0);
            RowMetadata oldRm = r.getMetadata();
            for (int i=0;i<oldRm.size();i++)
            {
                ColumnMetadata oldCm = oldRm.column(i);
                // Only the name changes; the type index is carried over from the source column.
                ColumnMetadata cm = new ColumnMetadata(getNewName(oldCm.getName()), oldCm.getType().getIndex());
                rowMeta.add(cm);
            }
        }
        
        if (r == null)
            return null;
        Row r2 = rowMeta.createRow();
        // Copying by position keeps values aligned even though renamed columns no longer match the
        // source names.
        r2.copyValues(r);
        return r2;
    }
    
    private String getNewName(String name)
    {
        // Null names pass through unchanged, for example when the wrapped iterator reports no geo
        // column.
        if (name != null)
        {
            // Example: with key "name" mapped to "title", the column "Name" misses the exact
            // check, matches as lower-case "name" and becomes "title"; an exact key wins over the
            // case variants, and a mixed-case key such as "Name" matches only exactly.
            if (columnRenames.containsKey(name))
                name = columnRenames.getProperty(name);
            else if (columnRenames.containsKey(name.toLowerCase()))
                name = columnRenames.getProperty(name.toLowerCase());
            else if (columnRenames.containsKey(name.toUpperCase()))
                name = columnRenames.getProperty(name.toUpperCase());
        }
        
        // A name found in none of the three forms is returned as it came in.
        return name; 
    }

}
