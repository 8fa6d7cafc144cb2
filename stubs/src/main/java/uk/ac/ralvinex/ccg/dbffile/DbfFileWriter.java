/*
 * Stand-in for the dBase library's DbfFileWriter (outside code that no registry serves): writes a
 * dBase III (.dbf) table, the attribute file of a shapefile. Text is written as ISO-8859-1.
 */
package uk.ac.ralvinex.ccg.dbffile;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

public class DbfFileWriter
{
    private OutputStream out;
    private DbfFieldDef[] fields;

    public DbfFileWriter(String fileName) throws IOException
    {
        out = new BufferedOutputStream(new FileOutputStream(fileName));
    }

    public void writeHeader(DbfFieldDef[] fields, int numRecords) throws IOException
    {
        this.fields = fields;
        int recordLength = 1;
        for (int i = 0; i < fields.length; i++)
            recordLength += fields[i].fieldlen;
        int headerLength = 32 + 32 * fields.length + 1;
        Calendar now = Calendar.getInstance();
        byte[] h = new byte[32];
        h[0] = 3;
        h[1] = (byte) (now.get(Calendar.YEAR) - 1900);
        h[2] = (byte) (now.get(Calendar.MONTH) + 1);
        h[3] = (byte) now.get(Calendar.DAY_OF_MONTH);
        putInt(h, 4, numRecords, 4);
        putInt(h, 8, headerLength, 2);
        putInt(h, 10, recordLength, 2);
        out.write(h);
        for (int i = 0; i < fields.length; i++) {
            byte[] f = new byte[32];
            byte[] name = fields[i].fieldname.toString().getBytes(StandardCharsets.ISO_8859_1);
            System.arraycopy(name, 0, f, 0, Math.min(name.length, 11));
            f[11] = (byte) fields[i].fieldtype;
            f[16] = (byte) fields[i].fieldlen;
            f[17] = (byte) fields[i].fieldnumdec;
            out.write(f);
        }
        out.write(0x0d);
    }

    private static void putInt(byte[] b, int offset, int value, int size)
    {
        for (int i = 0; i < size; i++)
            b[offset + i] = (byte) (value >>> (8 * i));
    }

    /**
     * Writes one record, one value a field in field order: String for C (and D), Number for N and F,
     * Boolean for L, a Date for D; null leaves the field blank.
     */
    public void writeRecord(Vector record) throws IOException, DbfFileException
    {
        out.write(' ');
        for (int i = 0; i < fields.length; i++) {
            DbfFieldDef fd = fields[i];
            Object v = i < record.size() ? record.get(i) : null;
            String s;
            boolean right = false;
            if (v == null) {
                s = "";
            } else if (fd.fieldtype == 'N' || fd.fieldtype == 'F') {
                right = true;
                if (v instanceof Number && fd.fieldnumdec > 0)
                    s = String.format(Locale.ROOT, "%." + fd.fieldnumdec + "f", ((Number) v).doubleValue());
                else if (v instanceof Number)
                    s = (v instanceof Double || v instanceof Float) ? String.valueOf(Math.round(((Number) v).doubleValue())) : String.valueOf(((Number) v).longValue());
                else
                    s = v.toString().trim();
                if (s.length() > fd.fieldlen)
                    throw new DbfFileException("Value " + s + " is too wide for field " + fd.fieldname + " (" + fd.fieldlen + ")");
            } else if (fd.fieldtype == 'L') {
                s = (v instanceof Boolean) ? (((Boolean) v).booleanValue() ? "T" : "F") : v.toString();
            } else if (fd.fieldtype == 'D' && v instanceof Date) {
                s = new SimpleDateFormat("yyyyMMdd").format((Date) v);
            } else {
                s = v.toString();
            }
            byte[] value = s.getBytes(StandardCharsets.ISO_8859_1);
            byte[] field = new byte[fd.fieldlen];
            Arrays.fill(field, (byte) ' ');
            int n = Math.min(value.length, field.length);
            System.arraycopy(value, 0, field, right ? field.length - n : 0, n);
            out.write(field);
        }
    }

    /** Ends the table and closes the file. */
    public void close() throws IOException
    {
        out.write(0x1a);
        out.close();
    }
}
