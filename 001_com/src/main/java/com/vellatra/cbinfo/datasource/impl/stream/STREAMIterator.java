package com.vellatra.cbinfo.datasource.impl.stream;

import com.vellatra.cbinfo.datasource.interfaces.CachingIterator;
import com.vellatra.cbinfo.datasource.interfaces.SpatialIterator;
import com.vellatra.jdaf.pcollection.Row;

/**
 * Reads one row ahead so hasNext() can answer without touching the table; the buffered row is the
 * one the next call to next() returns.
 */
public class STREAMIterator implements SpatialIterator, CachingIterator {

    /** Open file table. */
    private StreamInterface fileTable = null;
    /** Geo column. */
    private String geoColumn = null;

    private Row bufferRow = null;

    /**
     * Constructor.
     * 
     * @param fileTable_
     * @param geoColumn_
     * @throws Exception
     */
    public STREAMIterator(StreamInterface fileTable_, String geoColumn_)
            throws Exception {
        this.fileTable = fileTable_;

        // The first row is read at construction, so a failing read fails the constructor and an
        // empty table gives hasNext() false at once.
        bufferRow = fileTable_.read();

        if (geoColumn_ == null) {
            // Detection only runs when no geometry column was given; the last matching column
            // wins, and an empty table leaves the column null.
            for (int i = 0; bufferRow != null && i < bufferRow.getMetadata().size(); i++) {
                // type index 9 marks a geometry column
                if (bufferRow.getMetadata().column(i).getType().getIndex() == 9) {
                    geoColumn_ = bufferRow.getMetadata().column(i).getName();
                }
            }
        }
        this.geoColumn = geoColumn_;
    }

    /**
     * Constructor.
     * 
     * @param fileTable_
     * @throws Exception
     */
    public STREAMIterator(StreamInterface fileTable_) throws Exception {
        this(fileTable_, null);
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            close();
        } finally {
            super.finalize();
        }
    }

    @Override
    public void close() throws Exception {
        // The table is reset and released, so a second close is harmless and later reset() calls
        // do nothing.
        if (this.fileTable != null) {
            this.fileTable.reset();
            this.fileTable = null;
            geoColumn = null;
        }
        bufferRow = null;
    }

    /**
     * Reset the underlying file table.
     * 
     * @throws exception
     *             thrown by the file table if the file table fails to reset.
     */
    @Override
    public void reset() throws Exception {

        if (this.fileTable != null) {
            this.fileTable.reset();
        }
    }

    /**
     * Check whether another row of data is available.
     * 
     * @return boolean.
     * @throws exception
     *             thrown if an error occurs.
     */
    @Override
    public boolean hasNext() throws Exception {
        if (bufferRow != null) {
            return true;
        }
        return false;
    }

    /**
     * Retrieve the next row of data.
     * 
     * @return row.
     * @throws exception
     *             thrown if an error occurs.
     */
    @Override
    public Object next() throws Exception {
        if (hasNext()) {
            Row r = bufferRow;
            // A null from read() marks the end of data and makes hasNext() false.
            this.bufferRow = fileTable.read();
            return r;
        }
        // Returns null once exhausted instead of throwing.
        return null;
    }


    /**
     * @return geoColumnName
     */
    @Override
    public String getGeoColumn() {
        return geoColumn;
    }
}
