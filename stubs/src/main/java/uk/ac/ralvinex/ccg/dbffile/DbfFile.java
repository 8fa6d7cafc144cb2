/*
 * Stand-in for the dBase library's DbfFile (outside code that no registry serves): reads the
 * records of a dBase III (.dbf) table, as found beside a shapefile. Text is read as ISO-8859-1.
 */
package uk.ac.ralvinex.ccg.dbffile;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

public class DbfFile
{
    public DbfFieldDef[] fielddef;

    private RandomAccessFile file;
    private int numRecords;
    private int headerLength;
    private int recordLength;

    public DbfFile(String fileName) throws IOException, DbfFileException
    {
        file = new RandomAccessFile(fileName, "r");
        try {
            byte[] header = new byte[32];
            file.readFully(header);
            ByteBuffer hb = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
            numRecords = hb.getInt(4);
            headerLength = hb.getShort(8) & 0xffff;
            recordLength = hb.getShort(10) & 0xffff;
            if (headerLength < 33 || recordLength < 1)
                throw new DbfFileException(fileName + " is not a dBase file");
            byte[] fields = new byte[headerLength - 32];
            file.readFully(fields);
            int n = 0;
            while (n * 32 + 32 <= fields.length && fields[n * 32] != 0x0d)
                n++;
            fielddef = new DbfFieldDef[n];
            for (int i = 0; i < n; i++) {
                int o = i * 32;
                int len = 0;
                while (len < 11 && fields[o + len] != 0)
                    len++;
                fielddef[i] = new DbfFieldDef(new String(fields, o, len, StandardCharsets.ISO_8859_1).trim(),
                        (char) fields[o + 11], fields[o + 16] & 0xff, fields[o + 17] & 0xff);
            }
        } catch (IOException | DbfFileException e) {
            file.close();
            throw e;
        }
    }

    public int getNumFields() { return fielddef.length; }

    /** The number of records. */
    public int getLastRec() { return numRecords; }

    /** The raw text of record i (0-based), deletion flag included. */
    public StringBuffer GetDbfRec(int i) throws IOException
    {
        return new StringBuffer(new String(readRecord(i), StandardCharsets.ISO_8859_1));
    }

    /**
     * The values of record i (0-based): String for C and D fields (space padded as stored), Long
     * for N without decimals, Double for N with decimals and F, Boolean for L; null where blank.
     */
    public Vector ParseDbfRecord(int i) throws IOException
    {
        byte[] rec = readRecord(i);
        Vector values = new Vector(fielddef.length);
        int pos = 1;
        for (int f = 0; f < fielddef.length; f++) {
            DbfFieldDef fd = fielddef[f];
            String s = new String(rec, pos, fd.fieldlen, StandardCharsets.ISO_8859_1);
            pos += fd.fieldlen;
            String t = s.trim();
            switch (fd.fieldtype) {
            case 'N':
            case 'F':
                values.add(number(t, fd.fieldtype == 'N' && fd.fieldnumdec == 0));
                break;
            case 'L':
                values.add(t.length() == 0 || "?".equals(t) ? null : Boolean.valueOf("TtYy".indexOf(t.charAt(0)) >= 0));
                break;
            default:
                values.add(s);
            }
        }
        return values;
    }

    private static Object number(String t, boolean integral)
    {
        try {
            BigDecimal d = new BigDecimal(t);
            return integral ? (Object) Long.valueOf(d.longValue()) : (Object) Double.valueOf(d.doubleValue());
        } catch (NumberFormatException e) {
            // blank, or a value that overflowed its field ("****")
            return null;
        }
    }

    private byte[] readRecord(int i) throws IOException
    {
        if (i < 0 || i >= numRecords)
            throw new IOException("No record " + i + " (" + numRecords + " records)");
        byte[] rec = new byte[recordLength];
        file.seek(headerLength + (long) i * recordLength);
        file.readFully(rec);
        return rec;
    }

    public void close() throws IOException
    {
        file.close();
    }
}
