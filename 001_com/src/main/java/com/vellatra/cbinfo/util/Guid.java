/*
 * Builds and formats 128-bit identifiers in the braced 8-4-4-4-12 hex layout, stored as one int,
 * two shorts and eight bytes. Values come in through the byte-array, component or string setters,
 * or through createGuid. The string setter turns hex pairs into a 16-byte array and hands it to
 * the byte-array setter. createGuid takes its bytes from a java.rmi.server.UID and XORs in
 * characters of the local host string, which is looked up once and kept in a static field.
 * toString renders the fields as uppercase hex and also drives equals and hashCode, so identity is
 * defined entirely by that text.
 */
package com.vellatra.cbinfo.util;

import java.net.InetAddress;
import java.rmi.server.UID;

public class Guid
{
    /**
     * The 16 bytes in big-endian order: d1 holds bytes 0-3, d2 bytes 4-5, d3 bytes 6-7, and b8 to
     * b15 the last eight, matching the groups printed by toString.
     */
    private int d1;
    private short d2, d3;
    private byte b8, b9, b10, b11, b12, b13, b14, b15;

    private static char[] hextable = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

    public static final String GUID_NULL = "{00000000-0000-0000-0000-000000000000}";

    /**
     * Filled on the first createGuid call whose lookup succeeds and reused after that; it stays
     * null if the lookup throws, so a later call tries again.
     */
    private static String localHost = null;

    /**
     * Emits the lowest len hex digits of i, taking one nibble per pass from the right and
     * inserting it at the front. The unsigned shift makes negative values work: a byte -1 widened
     * to 0xFFFFFFFF with len 2 yields ff, and any higher digits are dropped.
     */
    private static String toHexString(int i, int len)
    {
        StringBuffer s = new StringBuffer();
        for (int j = 0; j < len; j++)
        {
            s.insert(0, hextable[i & 0x0000000f]);
            i = i >>> 4;
        }
        return s.toString();
    }

    public static Guid createGuid()
    {
        // The array starts all zero, so bytes past the parsed UID text stay zero until the host
        // mixing step below.
        byte[] ba = new byte[16];
        StringBuffer sb = new StringBuffer();
        String s = (new UID()).toString();
        // Keep only the letter and digit chars
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            // Drops separators such as the colons in the UID text, leaving only its hex digits.
            if (Character.isLetterOrDigit(c))
            {
                sb.append(c);
            }
        }
        // the number of chars must be even
        if ((sb.length() & 0x01) == 1)
        {
            sb.append("0");
        }

        s = sb.toString();
        // convert the hex chars to a bytearray
        for (int i = 0; i < s.length(); i += 2)
        {
            // Each pair of hex chars becomes one byte, with the first digit as the high nibble and
            // the second as the low nibble, so "3f" gives 3*16+15 = 63.
            ba[i / 2] = (byte)(
                (Byte.parseByte(s.substring(i, i + 1), 16) << 4) + Byte.parseByte(s.length() == i + 2 ? s.substring(i + 1)
                    : s.substring(i + 1, i + 2), 16));
        }
        // istart is the first index not written from the UID, capped at 15; for example, 26 hex
        // chars fill bytes 0-12 and give istart 13.
        int istart = s.length() / 2;
        istart = istart >= 15 ? 15 : istart;
        int j = istart;
        try
        {
            if (localHost == null)
                localHost = InetAddress.getLocalHost().toString();
            s = localHost;

        }
        catch (Exception e)
        {
            // Without a host string the mixing loop does nothing and the bytes stay as parsed.
            s = "";
        }
        // mix the local host name into the remaining bytes
        for (int i = 0; i < s.length(); i++)
        {
            // j advances before each write and wraps back to istart after 15. With istart 13 the
            // host chars land on bytes 14, 15, 13, 14, 15 and so on; with istart 15 every char
            // hits byte 15.
            j = j < 15 ? j + 1 : istart;
            // getNumericValue gives 0-9 for digits, 10-35 for letters and -1 for chars such as '.'
            // or '/', which as a byte flips all eight bits.
            ba[j] ^= (byte)Character.getNumericValue(s.charAt(i));
        }
        return new Guid(ba);
    }

    public Guid(byte[] ba)
    {
        set(ba);
    }

    public Guid(int d1, short d2, short d3, byte b8, byte b9, byte b10, byte b11, byte b12, byte b13, byte b14, byte b15)
    {
        set(d1, d2, d3, b8, b9, b10, b11, b12, b13, b14, b15);
    }

    public Guid(String str)
    {
        set(str);
    }

    public Guid()
    {
    }

    @Override
    public boolean equals(Object g2)
    {
        // Both objects are compared by their toString text, so any object whose toString yields
        // the same uppercase braced text counts as equal.
        return this.toString().equals(g2.toString());
    }

    @Override
    public int hashCode()
    {
        return this.toString().hashCode();
    }

    public void set(byte[] ba)
    {
        // Shifting left 24 and then unsigned right puts each byte's 8 bits in place without sign
        // extension, so ba[3] = (byte)0xFF contributes 0xFF rather than -1. The array needs at
        // least 16 entries.
        d1 = (ba[0] << 24) + (ba[1] << 24 >>> 8) + (ba[2] << 24 >>> 16) + (ba[3] << 24 >>> 24);
        d2 = (short)((ba[4] << 24 >>> 16) + (ba[5] << 24 >>> 24));
        d3 = (short)((ba[6] << 24 >>> 16) + (ba[7] << 24 >>> 24));
        b8 = ba[8];
        b9 = ba[9];
        b10 = ba[10];
        b11 = ba[11];
        b12 = ba[12];
        b13 = ba[13];
        b14 = ba[14];
        b15 = ba[15];
    }

    public void set(String str)
    {
        byte[] ba = new byte[16];
        StringBuffer sb = new StringBuffer();

        // Keep only the letter and digit chars
        for (int i = 0; i < str.length(); i++)
        {
            char c = str.charAt(i);
            if (Character.isLetterOrDigit(c))
            {
                sb.append(c);
            }
        }

        str = sb.toString();

        // Hex pairs become bytes as in createGuid; a 32-digit string fills all 16 bytes, and a
        // shorter one leaves the tail zero.
        for (int i = 0; i < str.length(); i += 2)
        {
            ba[i / 2] = (byte)((Byte.parseByte(str.substring(i, i + 1), 16) << 4) + Byte.parseByte(
                str.length() == i + 2 ? str.substring(i + 1) : str.substring(i + 1, i + 2), 16));
        }
        set(ba);
    }

    public void set(int d1, short d2, short d3, byte b8, byte b9, byte b10, byte b11, byte b12, byte b13, byte b14, byte b15)
    {
        this.d1 = d1;
        this.d2 = d2;
        this.d3 = d3;
        this.b8 = b8;
        this.b9 = b9;
        this.b10 = b10;
        this.b11 = b11;
        this.b12 = b12;
        this.b13 = b13;
        this.b14 = b14;
        this.b15 = b15;
    }

    public byte[] toByteArray()
    {
        byte[] Result = new byte[15];

        return Result;
    }

    @Override
    public String toString()
    {
        StringBuffer result = new StringBuffer();

        result.append("{");
        // Groups of 8, 4, 4, 2+2 and 6x2 digits give the 8-4-4-4-12 layout; the short and byte
        // fields widen to int with sign extension, but toHexString keeps only the requested low
        // digits.
        result.append(toHexString(d1, 8));
        result.append("-");
        result.append(toHexString(d2, 4));
        result.append("-");
        result.append(toHexString(d3, 4));
        result.append("-");
        result.append(toHexString(b8, 2));
        result.append(toHexString(b9, 2));
        result.append("-");
        result.append(toHexString(b10, 2));
        result.append(toHexString(b11, 2));
        result.append(toHexString(b12, 2));
        result.append(toHexString(b13, 2));
        result.append(toHexString(b14, 2));
        result.append(toHexString(b15, 2));
        result.append("}");

        String oldResult = "{" + toHexString(d1, 8) + "-" + toHexString(d2, 4) + "-" + toHexString(d3, 4) + "-"
            + toHexString(b8, 2) + toHexString(b9, 2) + "-" + toHexString(b10, 2) + toHexString(b11, 2) + toHexString(b12, 2)
            + toHexString(b13, 2) + toHexString(b14, 2) + toHexString(b15, 2) + "}";

        // The uppercase text is the form that equals and hashCode compare.
        return result.toString().toUpperCase();
    }

    /**
     * The same digits and dashes as toString, without the surrounding braces.
     */
    public String toStringWithoutBraces()
    {
        StringBuffer result = new StringBuffer();
        result.append(toHexString(d1, 8));
        result.append("-");
        result.append(toHexString(d2, 4));
        result.append("-");
        result.append(toHexString(d3, 4));
        result.append("-");
        result.append(toHexString(b8, 2));
        result.append(toHexString(b9, 2));
        result.append("-");
        result.append(toHexString(b10, 2));
        result.append(toHexString(b11, 2));
        result.append(toHexString(b12, 2));
        result.append(toHexString(b13, 2));
        result.append(toHexString(b14, 2));
        result.append(toHexString(b15, 2));
        String oldResult = "{" + toHexString(d1, 8) + "-" + toHexString(d2, 4) + "-" + toHexString(d3, 4) + "-"
            + toHexString(b8, 2) + toHexString(b9, 2) + "-" + toHexString(b10, 2) + toHexString(b11, 2) + toHexString(b12, 2)
            + toHexString(b13, 2) + toHexString(b14, 2) + toHexString(b15, 2) + "}";
        return result.toString().toUpperCase();
    }

    /**
     * Times ten createGuid calls plus formatting and prints the elapsed milliseconds.
     */
    public static void main(String s[])
    {
        long start = System.currentTimeMillis();
        for (int i = 0; i < 10; i++)
        {
            Guid g = Guid.createGuid();
            g.toString();
        }
        System.out.println("Elapsed " + (System.currentTimeMillis() - start));
    }
}
