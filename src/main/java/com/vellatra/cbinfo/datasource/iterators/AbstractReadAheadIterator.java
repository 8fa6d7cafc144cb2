package com.vellatra.cbinfo.datasource.iterators;

import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.datasource.interfaces.SpatialIterator;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;

/**
 * 
 * This class represents an iterator that may alter the rows it returns
 * and may exclude rows from it own results even though there are rows in the
 * underlying row set. To obtain this the base (source) iterator is scanned
 * until a row is "found" allowed (or no more rows remains).
 * 
 * The main use is to implement filters that exclude rows picked up by geo spatial
 * index filters, but where the filter does not use the index and does not support
 * row level selection, only geo indexes predicates.
 *
 */
public abstract class AbstractReadAheadIterator implements SpatialIterator
{
    /**
     * The next accepted row, fetched one step ahead. Null means not yet fetched or no accepted
     * rows remain.
     */
    private Row readAhead = null;
    private PositionIterator baseIterator = null;
    private String geoColumn = null;
    /**
     * Caps the rows handed out by next. The constructor maps a negative cap to unlimited.
     */
    private long maxResults = Long.MAX_VALUE;
    /**
     * Counts rows handed out by next. It only grows in doReadAhead, while the previous row is
     * still in readAhead.
     */
    private long count = 0;
    private long pos = 0;
    
    /**
     * Construct the iterator.
     * @param baseIterator - the underlying iterator behind this one
     * @throws Exception
     */
    public AbstractReadAheadIterator(Iterator baseIterator) throws Exception
    {
        this(baseIterator, Long.MAX_VALUE);
    }

    /**
     * Construct the iterator.
     * @param baseIterator - the underlying iterator behind this one
     * @param maxResults - the max number of results that will be read from the base iterator
     * @throws Exception
     */
    public AbstractReadAheadIterator(Iterator baseIterator, long maxResults) throws Exception
    {
        this.baseIterator = new PositionIterator(baseIterator);
        // A negative maxResults means no limit. Zero is kept, so hasNext is false from the start.
        this.maxResults = (maxResults>=0)?maxResults:Long.MAX_VALUE;
        
        if (baseIterator == null)
            throw new Exception("Error in '" + this.getClass().getName() + "'. baseIterator is null.");
        
        // Geo column is taken from the base once, at construction. Subclasses that rename it must
        // call setGeoColumn.
        if (baseIterator instanceof SpatialIterator)
            this.geoColumn = ((SpatialIterator)baseIterator).getGeoColumn();
    }

    /**
     * Closes on garbage collection. close can run twice because baseIterator is nulled on the
     * first call.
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
     * If not overridden this method should be implemented in derived classes to modify the read
     * row from the base iterator. If null is retuned the base iterator will be accessed for another row.
     * The method may therefore also be used to "filter" rows without having to modify RowMetadata etc.
     * 
     * @param baseRow
     * @return null if row from base iterator is to be discarded.
     * @throws Exception
     */
    protected abstract Row getModifiedRow(Row baseRow) throws Exception;

    /**
     * In thes case the position of the original, non-modified row
     * is passed an can be used to exclude rows in case of implementation
     * of some form of slicing based on the position in the parent iterator.
     * 
     * @param baseRow - the row retuned by the parent (wrapped)s iterator
     * @param baseRowPosition - index location for baseRow in the parent (wrapped) iterator.
     * @return
     * @throws Exception
     */
    protected Row getModifiedRow(Row baseRow, long baseRowPosition) throws Exception
    {
        // Default ignores the position. Override this to filter by position in the base, for
        // example to skip or slice rows.
        return getModifiedRow(baseRow);
    }

    /**
     * @see com.vellatra.cbinfo.datasource.interfaces.Iterator#hasNext()
     */
    public boolean hasNext() throws Exception
    {
        // Checked before any read ahead, so no further base rows are pulled once the cap is
        // reached. With maxResults 2, after two next calls count is 2 and hasNext is false even if
        // a third row was already fetched.
        if (count >= maxResults)
            return false;
        
        if (readAhead == null)
            readAhead = doReadAhead();
        return readAhead != null;
    }

    /**
     * @see com.vellatra.cbinfo.datasource.interfaces.Iterator#next()
     */
    public Object next() throws Exception
    {
        Row r = null;
        
        // Returns null when exhausted or capped, rather than throwing.
        if (hasNext())
        {
            r = readAhead;
            // The next row is fetched at once while readAhead still holds the current one; that is
            // what makes doReadAhead increment count.
            readAhead = doReadAhead();
            pos++;
        }
        
        return r;
    }

    /**
     * @see com.vellatra.cbinfo.datasource.interfaces.Iterator#reset()
     */
    public void reset() throws Exception
    {
        // Does nothing after close, because baseIterator is null then.
        if (baseIterator != null)
        {
            baseIterator.reset();
            readAhead = null;
            count = 0;
        }
    }

    /**
     * @see com.vellatra.cbinfo.datasource.interfaces.Iterator#close()
     */
    public void close() throws Exception
    {
        if (baseIterator != null)
        {
            baseIterator.close();
            baseIterator = null;
        }

        readAhead = null;
        geoColumn = null;
        pos = 0;
    }

    /**
     * @see com.vellatra.cbinfo.datasource.interfaces.SpatialIterator#getGeoColumn()
     */
    public String getGeoColumn()
    {
        return geoColumn;
    }

    /**
     * Returns an in-memory row list based on the content of the Iterator.
     * If the iterator does not return any rows (empty) null is returned.
     * 
     * @return
     * @throws Exception
     */
    public RowList getRowList() throws Exception
    {
        testIfClosed();
        
        RowList rl = null;
        
        // Reads the base directly, from its current position. This bypasses getModifiedRow and
        // maxResults, and skips any row already held in readAhead. An empty base gives null.
        while (baseIterator.hasNext())
        {
            Row r = (Row) baseIterator.next();
            if (rl == null)
                rl = r.getMetadata().createRowList();
            rl.add(r);
        }
    
        return rl;
    }

    /**
     * Returns true if the underlying iterator is a spatial iterator.
     * 
     * @return
     * @throws Exception
     */
    public boolean isSpatialIterator() throws Exception
    {
        testIfClosed();
        
        return baseIterator.isSpatialIterator();
    }
    
    /**
     * Do the read ahead and return the next accepted row.
     * 
     * @return
     * @throws Exception
     */
    private Row doReadAhead() throws Exception
    {
        Row r = null;
        
        // Skips rejected rows until getModifiedRow accepts one or the base runs out; null means no
        // accepted row remains.
        while (r == null && baseIterator.hasNext())
        {
            Row baseRow = (Row) baseIterator.next();
            // The position is read after next, from the wrapping PositionIterator.
            r = getModifiedRow(baseRow, baseIterator.getPosition());
        }
        
        // readAhead is only non-null here when called from next, so count tracks delivered rows.
        // The hasNext path calls this with readAhead null.
        if (readAhead != null)
            count++;
        
        return r;
    }
    
    /**
     * Test if the parent iterator is closed and throw if that is the case.
     * @throws Exception
     */
    private void testIfClosed() throws Exception
    {
        if (baseIterator == null)
            throw new Exception("Attempt access a closed iterator");
    }

    /**
     * Set a new geo column name.
     * This is used when this iterator renames the geo column.
     * 
     * @param geoColumn
     */
    public void setGeoColumn(String geoColumn)
    {
        this.geoColumn = geoColumn;
    }
    
    /**
     * Return the position in the iterator row number "pecked" so far.
     * Note this is the position in the wrapped iterator, calling getPosition on the
     * decendant iterator may return a different values returned by next so far.
     * 
     * @return
     * @throws Exception
     */
    public long getPosition() throws Exception
    {
        testIfClosed();
        return baseIterator.getPosition();
    }
}
