/*
 * Reads a whole delimited text file into memory and hands out its lines as Rows. reset loads every
 * line, split on the delimiter, and builds row metadata with one column per field of the widest
 * line, named col0, col1 and so on. next then turns each stored line into a Row, starting at
 * startIndex. Calling reset again re-reads the file and restarts at startIndex.
 */
package com.vellatra.cbinfo.datasource.impl.csv;

import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowMetadata;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Vector;

public class CSVIterator implements Iterator {
    
    private String filePath = null;
    private Vector<String[]> sheetRows = null;
    private int pos = 0;
    private RowMetadata rowMeta = null;
    private String delimiter = null;
    private int startIndex = 0;

    public CSVIterator(String filePath, String delimiter, int startIndex) throws Exception {
        this.filePath = filePath;
        this.delimiter = delimiter;
        this.startIndex = startIndex;
        reset();
    }

    public void reset() throws Exception {
        this.sheetRows = null;
        // Starting at startIndex skips that many leading lines, so a value of 1 skips a header
        // line.
        this.pos = startIndex;
        this.rowMeta = null;  
        

        int columnCount = 0;

        try {
            this.sheetRows = ReadCsvFile();

            //Find the max number of columns in all rows, needed in order to create RowMetaData.
            for (int i = 0; i < sheetRows.size(); i++) {
                if (sheetRows.get(i).length > columnCount) {
                    columnCount = sheetRows.get(i).length;
                }
            }

            ColumnMetadata[] cmd = new ColumnMetadata[columnCount];

            //Add ColumnMetaData for each column. CSV files doesn't care about columnnames,
            //so just use col[0..n] as columnnames.
            for (int i = 0; i < columnCount; i++) {
                cmd[i] = new ColumnMetadata("col" + String.valueOf(i), 5);
            }
            this.rowMeta = new RowMetadata("", cmd);
        } catch (Exception e) {
            // Any error, including a missing file, is rethrown with the file path in the message.
            throw new Exception("Could not open CSV document: " + this.filePath, e);
        }
    }    
    
    public void close() throws Exception {
        
        
    }
 
    public boolean hasNext() throws Exception {
        return (this.sheetRows != null && this.pos < this.sheetRows.size());
    }

    public Object next() throws Exception {
        if (!hasNext()) {
            // Past the end, next returns null instead of throwing.
            return null;
        } else {
            Object[] csvRow = this.sheetRows.get(pos++);
            Row result = this.rowMeta.createRow();

            for (int i = 0; i < csvRow.length; i++) {
                result.column(i).set((String)csvRow[i]);
            }

            return result;
        }
    }

    /** 
     * Closes the iterator when it is garbage collected.
     */
    protected void finalize() throws Throwable {
        close();
    }    
    
    private Vector<String[]> ReadCsvFile() throws Exception {
        Vector<String[]> elements = new Vector<String[]>();
        String[] args = null;

        BufferedReader reader = null;

        try {
            File f = new File(this.filePath);
            if (!f.exists() || !f.isFile()) {
                throw new Exception("Cound not open file " + this.filePath);
            }

            InputStream fs = new FileInputStream(f);

            // Bytes are decoded as ISO-8859-1, so every byte maps to one character and decoding
            // never fails.
            reader = new BufferedReader(new InputStreamReader(fs, Charset.forName("ISO-8859-1")));

            String tmp = "";
            while ((tmp = reader.readLine()) != null) {
                // String.split reads the delimiter as a regular expression and drops trailing
                // empty fields. "a;;" gives ["a"], and ";;" gives an empty array and is skipped,
                // while an empty line gives [""] and is kept.
                args = tmp.split(this.delimiter);
                if (args != null && args.length > 0) {
                    elements.add(args);
                }
            }
        } finally {
            // Closing the reader also closes the underlying file stream.
            if (reader != null) {
                reader.close();
                reader = null;
            }
        }

        return elements;
    }
}
