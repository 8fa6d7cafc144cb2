package com.vellatra.cbinfo.datasource.impl.stream;

import com.vellatra.cbinfo.global.CBInfoConst;
import com.vellatra.jdaf.pcollection.Column;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vellatra.jdaf.pcollection.types.ColumnTypes;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.LineNumberReader;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * This class contains methods for reading and writing CSV-files.
 */
public class CsvFileTable implements StreamInterface {
   
    public static final String FORMAT_VERSION = "1.0";
    /**
     * Records end with '\n' and columns with ';'. Inside alphanumeric values, ';', '\n' and '&'
     * are replaced by the tokens below so a record stays on one line.
     */
    private static final char RECORD_SEPARATOR = '\n';
    private static final String RECORD_SEPARATOR_ENCODE = "&nl&";
    private static final char COLUMN_SEPARATOR = ';';
    private static final String COLUMN_SEPARATOR_ENCODE = "&sem&";
    private static final char ESCAPE = '&';
    private static final String ESCAPE_ENCODE = "&amp&";
    /**
     * Written for null columns of any type, and read back as an indicated null.
     */
    private static final String ESCAPE_NULL = "&null&";
    private static final String DATATYPE_SEPARATOR = ":";

    private String filename = null;
    private RowMetadata rowMetadata = null;
    // 0 = not set, 1 = read, 2 = write
    private int mode = 0;
    private FileWriter writer = null;
    private LineNumberReader reader = null;
    private boolean eof = false;
    private boolean closeAfterWrite = false;
    private SimpleDateFormat dateFormat = null;

    /**
     * Creates a filetable with a given filename
     * @param filename
     * @throws Exception through to client
     */
    public CsvFileTable(String filename) throws Exception {
        this.filename = filename;
        // Timestamps are written and parsed as "yyyy-MM-dd HH:mm:ss.SSS" in GMT, so reading and
        // writing agree regardless of the local zone.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        cal.clear();
        this.dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        this.dateFormat.setCalendar(cal);
    }

    /**
     * Resets the filetable and the streams when the filetable is garbage collected
     * @throws Exception through to client
     */
    public void finalize() throws Exception {
        reset();
    }

    /**
     * Resets the filetable
     * @throws Exception through to client
     */
    public synchronized void reset() throws Exception {
        // Only the stream that matches the current mode is closed.
        if (writer != null && mode == 2) {
            writer.flush();
            writer.close();
            writer = null;
        }

        if (reader != null && mode == 1) {
            reader.close();
            reader = null;
        }

        mode = 0;
        // Cleared so the next read rebuilds metadata from the file, and the next write to a
        // missing file takes it from the row.
        rowMetadata = null;
        eof = false;
    }

    /**
     * Deletes the filetable.
     */
    public synchronized void drop() {
        File file = new File(filename);
        file.delete();
    }
    
    /**
     * Flushes the filetable writer to disk.
     * @throws Exception through to client
     */
    public synchronized void flush() throws Exception {
        if (writer!=null) {
            writer.flush();
        }
    }

    public synchronized void setCloseAfterWrite(boolean closeAfterWrite) {
        this.closeAfterWrite = closeAfterWrite;
    }

    public boolean isCloseAfterWrite() {
        return closeAfterWrite;
    }

    /**
     * Sets the mode for the filetable. A filetable can be read or written, but not both.
     * @param mode
     * @throws Exception through to client
     */
    public synchronized void setMode(int mode) throws Exception {
        // Changing mode closes the open stream first. Setting the same mode keeps it open.
        if (mode != this.mode) {
            reset();
            this.mode = mode;
        }
    }

    public int getMode() {
        return this.mode;
    }

    /**
     * Writes a row list to to filetable.
     * @param rl  The row list
     * @throws Exception through to client
     */
    public synchronized void write(RowList rl) throws Exception{
        for (int i=0;rl!=null && i<rl.size();i++) {
            write(rl.row(i));
        }
    }

    /**
     * Writes a row to the filetable. The filename for the filetable, the rowmetadata for the columns and the data for the rows is given by the row.
     * @param r  The row
     * @throws Exception through to client
     */
    public synchronized void write(Row r) throws Exception {
        // Fails if the table is already in read mode.
        checkAndSetMode(2);
        if (writer == null) {
            File file = new File(filename);
            // A new file gets the header comments and the "name:type" column line. An existing
            // file is appended to without them, so its rows must match its header.
            if (!file.exists()) {
                // Create file and write with metadata
                writer = new FileWriter(file,false);
                rowMetadata = r.getMetadata();
                writeHeader();
                writeRowMetadata();
            } else {
                // Just open file for append, no metadata is written
                writer = new FileWriter(file,true);
            }
        } else if(rowMetadata != null && !rowMetadata.equals(r.getMetadata())) {
            throw new Exception("Rowmetadata does not match");
        }

        for (int h=0;h<r.size();h++) {
            if (h>0) {
                writer.write(COLUMN_SEPARATOR);
            }
            Column col = r.column(h);
            if(col.isNull() || col.isIndicatedNull()) {
                writer.write(ESCAPE_NULL);    
            } else {
                if(col.isAlfanumeric()) {
                    String encoded = encode(col.toString());
                    writer.write(encoded);
                } else if(col.isTimestamp()) {
                    String s = dateFormat.format(col.toTimestamp());
                    writer.write(s);
                } else {
                    writer.write(col.toString());
                }    
            }
        }

        writer.write(RECORD_SEPARATOR);
        // With closeAfterWrite the file is closed after every row, and the next write reopens it
        // for append. Otherwise each row is flushed.
        if (closeAfterWrite) {
            writer.close();
            writer=null;
        } else {
            writer.flush();
        }
    }

    /**
     * Reads a row from the filetable. The filename for the filetable, the rowmetadata for the columns and data for the row is given by the filetable
     * @throws Exception through to client
     */
    public synchronized Row read()throws Exception {

        checkAndSetMode(1);
        if (eof) {
            return null;
        }
        String line = null;
        // The first read opens the file, skips '#' header lines, and builds the metadata from the
        // column definition line.
        if (reader == null) {
            reader = new LineNumberReader(new FileReader(new File(filename)));
            line = readLine();
            buildRowMetadata(line);
            line = readLine();
        } else {
            line = readLine();
        }
        if(line!=null) {
            // String.split drops trailing empty fields, so columns past the last non-empty value
            // are left unset.
            String[] col = line.split(COLUMN_SEPARATOR+"");
            Row r = rowMetadata.createRow();
            for (int i=0;i<col.length;i++) {
                Column column = r.column(i);
                if(col[i]!=null) {
                    if(col[i].equals(ESCAPE_NULL)) {
                        column.setIndicatedNull();    
                    } else {
                        if(column.isAlfanumeric()) {
                            column.set(decode(col[i]));
                        } else if(column.isTimestamp()) {
                            long timeInMillis = dateFormat.parse(col[i]).getTime();
                            Timestamp t = new Timestamp(timeInMillis);
                            column.set(t);
                        } else {
                            column.set(col[i]);        
                        }
                    }
                }
            }
            return r;
        } else {
            // After the end is reached, further reads return null until reset.
            eof = true;
            return null;
        }

    }

    /**
     * Reads a line from the reader and skips the headerlines.
     * @return  The line as a String
     * @throws Exception through to client
     */
    private String readLine() throws Exception {
        String line = null;
        do {
            line = reader.readLine();
        } while(line!=null && line.charAt(0)=='#');
        return line;
    }

    /**
     * Builds the rowmetadata from the column definition line
     * @param line The line read from the filetable
     */
    private void buildRowMetadata(String line) {
        // Each entry has the form "name:type", and the type name is mapped to a column type index.
        String[] columns = line.split(COLUMN_SEPARATOR+"");
        rowMetadata = new RowMetadata(0);
        for (int i=0;i<columns.length;i++) {
            String[] col = columns[i].split(DATATYPE_SEPARATOR);
            ColumnMetadata cm = new ColumnMetadata(col[0], ColumnTypes.getTypeIdx(col[1]));
            rowMetadata.add(cm);
        }
    }

    /**
     * Writes the header to the filetable, containing the application name, the format version and the timestamp
     * @throws Exception through to client
     */
    private void writeHeader() throws Exception{
        writer.write("#----------------------------------------------\n");
        writer.write("# Application = " + CBInfoConst.titleVersion + "\n");
        writer.write("# Format      = " + FORMAT_VERSION + "\n");
        writer.write("# Timestamp   = " + new java.sql.Timestamp(System.currentTimeMillis()) + "\n");
        writer.write("#----------------------------------------------\n");
    }

    /**
     * First line of the filetable. Contains the column names with their datatypes.
     * @throws Exception through to client
     */
    private void writeRowMetadata() throws IOException {
        for (int i=0;rowMetadata!=null && i<rowMetadata.size();i++) {
            if (i>0) {
                writer.write(COLUMN_SEPARATOR);
            }
            ColumnMetadata cm = rowMetadata.column(i);
            String name = cm.getName();
            String type = ColumnTypes.getTypeName(cm.getType().getIndex());
            writer.write(name+DATATYPE_SEPARATOR+type);
        }
        writer.write("\n");
    }

    /**
     * Make sure that any operation done on filetable is using the same mode as the filetable.
     * @param mode The mode to test
     * @throws Exception throws exception if test fails.
     */
    private void checkAndSetMode(int mode) throws Exception {
        // The first read or write fixes the mode. Mixing them without setMode or reset throws.
        if (this.mode == 0) {
            this.mode=mode;
        } else if (this.mode != mode) {
            throw new Exception("Wrong mode for this operation");
        }
    }

    /**
     * Escapes the string to be written before written
     * @param s  The string to escape. ';' is changed to '&sem&', '\n' is changed to '&nl&' and '&' is changed to '&amp&'
     * @return   The escaped string
     */
    private String encode(String s) {
        char[] x = s.toCharArray();
        StringBuffer sb = new StringBuffer();
        for(int i=0;i<x.length;i++) {
            switch(x[i]) {
                case COLUMN_SEPARATOR:
                    sb.append(COLUMN_SEPARATOR_ENCODE);
                    break;
                case RECORD_SEPARATOR:
                    sb.append(RECORD_SEPARATOR_ENCODE);
                    break;
                case ESCAPE:
                    sb.append(ESCAPE_ENCODE);
                    break;
                default:
                    sb.append(x[i]);        
            }
        }
        String encoded = sb.toString();
        return encoded;
    }

    /**
     * Reserves the escaped string before returning
     * @param s  The string to reverse. '&sem&' is changed to ';', '&nl&'is changed to '\n' and '&amp&' is changed to '&'
     * @return   The reserved string
     */
    private String decode(String s) {
        if(s!=null) {
            // The tokens hold no regex metacharacters, so replaceAll matches them literally.
            s = s.replaceAll(COLUMN_SEPARATOR_ENCODE, COLUMN_SEPARATOR+"");
            s = s.replaceAll(RECORD_SEPARATOR_ENCODE, RECORD_SEPARATOR+"");
            s = s.replaceAll(ESCAPE_ENCODE, ESCAPE+"");    
            return s;
        } else {
            return null;
        }
    }

}
