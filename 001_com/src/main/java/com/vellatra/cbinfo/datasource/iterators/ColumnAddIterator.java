/*
 * Wraps another iterator and returns each of its rows widened by one extra column, with the name
 * and type given to the constructor. The widened metadata is built lazily from the first non-null
 * row and cached. Each source row is then copied into a fresh row of that metadata, matching
 * values by column name. reset, hasNext, close and getGeoColumn pass straight through to the
 * wrapped iterator, and close drops the reference to it.
 */
package com.vellatra.cbinfo.datasource.iterators;

import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.datasource.interfaces.SpatialIterator;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vellatra.jdaf.pcollection.types.ColumnTypes;

/**
 * This class is used to add a column to a row.
 * Used if the lives is extended by a function for instance.
 * 
 *
 */
public class ColumnAddIterator implements SpatialIterator
{
    private Iterator masterIterator = null;
    private String columnName = null;
    /**
     * Type name as the caller gave it; the first time next builds metadata it overwrites this
     * field, turning the alias number into double and predicate into boolean.
     */
    private String columnType = null;
    /**
     * Built once from the first non-null row and reused for every later row, so all source rows
     * are expected to share that row's columns; reset leaves it as it is.
     */
    private RowMetadata rowMeta = null;
    
    public ColumnAddIterator(Iterator masterIterator, String columnName, String columnType) throws Exception
    {
        this.masterIterator = masterIterator;
        this.columnName = columnName;
        this.columnType = columnType;
    }
    
    /**
     * Closes the wrapped iterator when this object is collected, so a missed close still releases
     * it; calling close twice is harmless because close nulls the reference.
     */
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
        return masterIterator.hasNext();
    }

    /**
     * @see com.vellatra.cbinfo.datasource.interfaces.Iterator#next()
     */
    public Object next() throws Exception
    {
        // A null from the source is returned unchanged, with no metadata built.
        Row r = (Row) masterIterator.next();
        
        if (r != null)
        {
            if (rowMeta == null)
            {
                // Starts from the first row's metadata, then adds the new column to it.
                RowMetadata meta = RowMetadata.compose(r.getMetadata(), null);
                // Example: "Number" becomes "double" and "PREDICATE" becomes "boolean"; any other
                // name, such as "Integer", is kept and only lower-cased for the lookup below.
                if (columnType.equalsIgnoreCase("number"))
                    columnType = "double";
                else if (columnType.equalsIgnoreCase("predicate"))
                    columnType = "boolean";
                int colTypeIdx = ColumnTypes.getTypeIdx(columnType.toLowerCase());
                // An unknown type name gives a negative index, so a bad type is reported on the
                // first row returned, not in the constructor.
                if (colTypeIdx < 0)
                    throw new Exception("Invalid column type '"+columnType+"'");
                ColumnMetadata cm = new ColumnMetadata(columnName, colTypeIdx);
                meta.add(cm);
                rowMeta = meta;
            }

            if (rowMeta != null)
            {
                // Values are paired by column name, so the added column, which the source row
                // lacks, keeps whatever value createRow starts it with.
                Row r2 = rowMeta.createRow();
                r2.copyValuesByColumnNames(r);
                r = r2;
            }
        }
            
        return r;
    }

}
