package com.vellatra.cbinfo.servlet.adminservlet;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

/**
 * Custom encoder for cookies, since stuff like "%" can cause problems.  Also
 * encodes space characters.
 * 
 * From RFC6265, the possible characters in a cookie are:
 * cookie-octet    = %x21 / %x23-2B / %x2D-3A / %x3C-5B / %x5D-7E
               ; US-ASCII characters excluding CTLs,
               ; whitespace DQUOTE, comma, semicolon,
               ; and backslash
 */
public class CookieEncoder {
    private CookieEncoder() { }

    /**
     * Characters that need escaping.  These are separated out from the range
     * 0 <= n <= 255 to make this easier to swallow.
     */
    private static boolean[] escape;

    /** Initialize the escape table. */
    static {
        escape = new boolean[256];

        // Control characters and space.
        for (int i=0; i<=(int)' '; i++)
            escape[i] = true;
        // All DEL and above.
        for (int i=127; i<256; i++)
            escape[i] = true;

        escape[new Character('[').charValue()] = true;
        escape[new Character(']').charValue()] = true;
        escape[new Character('(').charValue()] = true;
        escape[new Character(')').charValue()] = true;
        escape[new Character('=').charValue()] = true;   // separates AVPs
        escape[new Character(',').charValue()] = true;   // not allowed
        escape[new Character('"').charValue()] = true;   // not allowed
        escape[new Character('/').charValue()] = true;   // path separator
        escape[new Character('?').charValue()] = true;   // query separator
        escape[new Character('@').charValue()] = true;
        escape[new Character(':').charValue()] = true;
        escape[new Character(';').charValue()] = true;
        escape[new Character('%').charValue()] = true;
    }
    static final String HEXDIGIT = "0123456789abcdef";
    private static final byte[] hexdigit = HEXDIGIT.getBytes();

    /**
     * Encodes a string into cookie-safe characters.
     */
    public static String encode(String str) {
        assert str != null;
        byte[] bytes;

        int escapechars = 0;
        try {
            bytes = str.getBytes("UTF-8");   // Convert to UTF8.
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }

        // Calc storage size.
        for (int i=0; i<bytes.length; i++) {
            int c = (int)bytes[i] & 0xff;
            if (escape[c])
                escapechars++;
        }
        if (escapechars == 0)
            return str;    // Nothing to do.
        
        // Walk through and escape all bad characters.
        StringBuilder sb = new StringBuilder(str.length() + (escapechars * 2));
        for (int i=0; i<bytes.length; i++) {
            int c = (int)bytes[i] & 0xff;
            if (escape[c]) {
                sb.append('%');
                sb.append((char)hexdigit[c / 16]);
                sb.append((char)hexdigit[c % 16]);
            } else {
                sb.append((char)c);  // No need to encode as utf8, it should be 1 byte each.
            }
        }
        return sb.toString();
    }

    /**
     * Decodes a string from cookie-safe characters.  This is generally used
     * for passing QueryStrings between web pages and the server.
     * This method uses the following algorithm:
     * <pre>
     *   1. Check for any "%' characters.  If none, return 'str'.
     *   2. Allocate byte[] buffer to size str.length().
     *   3. Init bufpos = 0
     *   4. Walk through str:
     *     a. Get char c from str.
     *     b. If c == '%' then:
     *           a. If VALID HEXDIGIT(i+1) && VALID HEXDIGIT(i+2)
     *              then buf[bufpos] = i+i .. i+2
     *              else buf[bufpos] = '%'
     *        else
     *           a. buf[bufpos] = c
     *     c. Next c.
     *   5. Return String("UTF-8", newbuf).
     * </pre>
     * 
     * @param str encoded String
     * @return Decoded String
     */
    public static String decode(String str) {
        assert str != null;
        if (str.indexOf('%') < 0)
            return str;   // No % found, so nothing to decode.
        // A % was found, so we realloc.
        
        // Allocate buffer to max possible size.
        ByteBuffer bb = ByteBuffer.allocate(str.length());
        for (int i=0; i<str.length(); i++) {
            if (str.charAt(i) == '%' && i + 2 < str.length()) {
                int high = HEXDIGIT.indexOf(str.charAt(i + 1));
                int low  = HEXDIGIT.indexOf(str.charAt(i + 2));
                if (high < 0 || low < 0) {
                    bb.put((byte)'%');
                } else {
                    bb.put((byte)((high << 4) | low));
                    i += 2;
                }
            } else {
                bb.put((byte)str.charAt(i));
            }
        }
        try {
            return new String(bb.array(), 0, bb.position(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
}
