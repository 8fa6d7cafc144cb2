/*
 * Returns aggregated rows in place of the rows of a source iterator. On the first hasNext or next
 * it drains every source row into an in-memory RowList, passes that list to the Aggregator, and
 * serves the result through a MEMIterator. The source is closed straight after this first attempt,
 * whether or not it succeeded. reset rewinds only the in-memory result, and a source with no rows
 * yields no rows.
 */
package com.vellatra.cbinfo.datasource.iterators;

import com.vellatra.cbinfo.datasource.aggregate.Aggregator;
import com.vellatra.cbinfo.datasource.impl.memory.MEMIterator;
import com.vellatra.cbinfo.datasource.interfaces.CachingIterator;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;

public class AggregateIterator implements Iterator, CachingIterator
{
    /**
     * Closed and set to null after the first drain, so the source is read at most once.
     */
    private Iterator baseIterator = null;
    /**
     * Holds the aggregated rows once they are built; it stays null before the first access and
     * also when the source had no rows.
     */
    private Iterator memIterator = null;
    private Aggregator aggregator = null;
    
    public AggregateIterator(Iterator baseIterator, Aggregator aggregator) throws Exception
    {
        this.aggregator=aggregator;
        this.baseIterator = baseIterator;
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
        // Before the first hasNext or next there is nothing to rewind, and the source itself is
        // never reset.
        if (memIterator != null)
            memIterator.reset();
    }

    /**
     * @see com.vellatra.cbinfo.datasource.interfaces.Iterator#close()
     */
    public void close() throws Exception
    {
        if (memIterator != null)
        {
            memIterator.close();
            memIterator = null;
        }
        if (baseIterator != null)
        {
            baseIterator.close();
            baseIterator = null;
        }
        aggregator = null;
    }

    /**
     * @see com.vellatra.cbinfo.datasource.interfaces.Iterator#hasNext()
     */
    public boolean hasNext() throws Exception
    {
        // Example: with an empty source, getRowList returns null, memIterator stays null and this
        // returns false; later calls find the source already closed and return false again.
        testAndCreateAggregatorIterator();
        
        if (memIterator != null)
            return memIterator.hasNext();
        else
            return false;
    }

    /**
     * @see com.vellatra.cbinfo.datasource.interfaces.Iterator#next()
     */
    public Object next() throws Exception
    {
        testAndCreateAggregatorIterator();

        if (memIterator != null)
            return memIterator.next();
        else
            return null;
    }

    private void testAndCreateAggregatorIterator() throws Exception
    {
        try
        {
            if (memIterator == null)
            {
                // Every source row is held in memory before the first result is returned, so
                // memory grows with the size of the source.
                RowList rl = getRowList(baseIterator);
                if (rl != null)
                {
                    rl = aggregator.getAggregatedRowList(rl);
                    memIterator = new MEMIterator(rl, true);
                }
                else
                    memIterator = null;
            }
        }
        catch(Exception e)
        {
            // Puts the cause text in the message and copies the original stack trace, so the trace
            // points at where the aggregation failed.
            Exception e2 = new Exception("Error aggregating rows. Cause:"+e,e);
            e2.setStackTrace(e.getStackTrace());
            throw e2;
        }
        finally
        {
            // Runs on success and on failure alike, so the source is released after the first
            // attempt and later calls pass null to getRowList.
            if (baseIterator != null)
            {
                baseIterator.close();
                baseIterator = null;
            }
        }
    }

    /**
     * Returns an in-memory row list based on the content of the Iterator.
     * If the iterator does not return any rows (empty) null is returned.
     * 
     * @return
     * @throws Exception
     */
    private RowList getRowList(Iterator iter) throws Exception
    {
        // Null is what every call after the first receives, because the finally block has already
        // cleared baseIterator.
        if (iter == null)
            return null;
        
        RowList rl = null;
        
        while (iter.hasNext())
        {
            Row r = (Row) iter.next();
            if (rl == null)
                rl = r.getMetadata().createRowList();
            rl.add(r);
        }
    
        return rl;
    }

}
