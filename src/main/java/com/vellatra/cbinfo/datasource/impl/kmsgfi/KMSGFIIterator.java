package com.vellatra.cbinfo.datasource.impl.kmsgfi;

import com.vellatra.cbinfo.datasource.impl.memory.MEMIterator;
import com.vellatra.jdaf.pcollection.RowList;

/**
 * 
 * Implements an Iterator over an in-memory list of rows. Returns rows.
 * 
 */
public class KMSGFIIterator extends MEMIterator {

    /**
     * Creates an iterator over the given rows.
     * 
     * @param rl
     * @throws Exception
     */
    public KMSGFIIterator(RowList rl) throws Exception {
        // Rows are already fetched by the command before this is built, so iterating does not send
        // another request.
        super(rl, true);
    }
}
