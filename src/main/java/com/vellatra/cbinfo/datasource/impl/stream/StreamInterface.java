package com.vellatra.cbinfo.datasource.impl.stream;

import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;

/**
 * Row-level access to a file table. Modes are 0 after init, 1 for reading and 2 for writing; the
 * read commands set mode 1 before reading. STREAMIterator treats a null from read() as the end of
 * the data, so implementations must return null there. Write may close the file after every call
 * when closeAfterWrite is set.
 */
public interface StreamInterface {

    /** init mode: after initialization */
    public static final int MODE_INIT = 0;
    /** file mode: opened for reading */
    public static final int MODE_READFILE = 1;
    /** file mode: opened for writing */
    public static final int MODE_WRITEFILE = 2;

    /**
     * Reset file table.
     * 
     * @throws Exception
     *             .
     */
    void reset() throws Exception;

    /**
     * Drop file table.
     * 
     * @throws Exception
     *             .
     */
    void drop() throws Exception;

    /**
     * Set the mode to a specified value that defines an allowed operation on
     * the file.
     * 
     * @param newMode
     *            file mode.
     * @throws Exception
     *             .
     */
    void setMode(int newMode) throws Exception;

    /**
     * Write one row to file table.
     * 
     * @param row
     *            .
     * @throws Exception
     *             .
     */
    void write(final Row row) throws Exception;

    /**
     * Write rows to file table.
     * 
     * @param rows
     *            .
     * @throws Exception
     *             .
     */
    void write(final RowList rows) throws Exception;

    /**
     * Read one row from file table.
     * 
     * @return row.
     * @throws Exception
     *             .
     */
    Row read() throws Exception;

    /**
     * Set to close file after each write operation.
     * 
     * @param newCloseAfterWrite
     *            true, if file must be closed after each write operation
     */
    void setCloseAfterWrite(boolean newCloseAfterWrite);

    /**
     * Flush the file.
     * 
     * @throws Exception
     *             .
     */
    void flush() throws Exception;

    /**
     * @return flag
     */
    boolean isCloseAfterWrite();
}
