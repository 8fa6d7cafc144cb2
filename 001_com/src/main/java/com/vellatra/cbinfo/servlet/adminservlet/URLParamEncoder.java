/*
 * Percent-encodes and decodes URL query parameter values over their UTF-8 bytes. A 256-entry
 * table, built once in the static block, marks which byte values need escaping. encode consults it
 * per byte and turns a space into '+', while decode reverses both forms and accepts hex digits in
 * either case.
 */
package com.vellatra.cbinfo.servlet.adminservlet;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

//---------------------------------------------------------------------------------------------------------------------

public class URLParamEncoder {

  //-------------------------------------------------------------------------------------------------------------------

  static final String HEXDIGIT = "0123456789ABCDEF";

  /**
   * This is the byte form of HEXDIGIT, indexed by a nibble value 0..15 to get its uppercase hex
   * digit.
   */
  private static final byte[] hexdigit = HEXDIGIT.getBytes();

  //-------------------------------------------------------------------------------------------------------------------

  private URLParamEncoder() { }
  
  //-------------------------------------------------------------------------------------------------------------------

  private static boolean[] escape = new boolean[256];

  static {
    // Marks control bytes and space (0..32), DEL and all non-ASCII bytes (127..255), plus the
    // reserved characters below. Every byte of a multi-byte UTF-8 sequence is at least 128, so any
    // non-ASCII character is escaped; for example, "é" becomes "%C3%A9".
    int i; 
    for(i = 0; i < 33; i++) escape[i]  = true; /* <= 32 total */
    for(i = 127; i < 256; i++) escape[i] = true; /* >= 127 total */    
    escape[new Character(';').charValue()] = true; 
    escape[new Character('/').charValue()] = true; 
    escape[new Character('?').charValue()] = true; 
    escape[new Character(':').charValue()] = true; 
    escape[new Character('@').charValue()] = true; 
    escape[new Character('&').charValue()] = true; 
    escape[new Character('=').charValue()] = true; 
    escape[new Character('+').charValue()] = true; 
    escape[new Character(',').charValue()] = true; 
    escape[new Character('$').charValue()] = true;
    escape[new Character('%').charValue()] = true;
  }

  //-------------------------------------------------------------------------------------------------------------------
  
  public static String encode(String str) {

    assert str != null;

    byte[] bytes;
    // The first pass only counts the bytes that need escapes, and a string with none is returned
    // unchanged as the same object.
    int escapechars = 0;

    try {
      bytes = str.getBytes("UTF-8");
      for(int i = 0; i < bytes.length; i++) {
        int ch = bytes[i] & 0xFF;
        if(escape[ch]) escapechars++;
      }
      if(escapechars == 0) return str;
    }
    catch(UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    }

    // Each escape adds two characters beyond the one byte, and that is how the buffer is sized.
    StringBuilder sb = new StringBuilder(str.length() + escapechars * 2);

    for(int i = 0; i < bytes.length; i++) {
      int ch = bytes[i] & 0xFF;
      if(!escape[ch])
        sb.append((char)ch);
      else {
        // Space is in the escape table but becomes '+' rather than "%20", and decode maps '+' back
        // to a space.
        if(ch == ' ') sb.append('+'); // Special case
        else {
          // Example: '/' is byte 47, giving 47/16 = 2 and 47%16 = 15, so it is written as "%2F".
          sb.append('%');
          sb.append((char)hexdigit[ch / 16]);
          sb.append((char)hexdigit[ch % 16]);
        }
      }
    }
    return sb.toString();
  }

  //-------------------------------------------------------------------------------------------------------------------

  public static String decode(String str) throws IllegalArgumentException {

    assert str != null;

    // No '%' and no '+' means there is nothing to decode, so the input is returned as is.
    if (str.indexOf('%') < 0 && str.indexOf('+') < 0) return str;  // Not encoded

    // Each input character yields at most one byte, so the string length bounds the buffer.
    ByteBuffer bb = ByteBuffer.allocate(str.length());

    for (int i = 0; i < str.length(); i++)  {
      if (str.charAt(i) == '%') {

        // A '%' needs two more characters after it; a trailing "%4" throws here instead of reading
        // past the end of the string.
        if(i+2 >= str.length())
          throw new IllegalArgumentException("'"+str+"': Incomplete hex escape in string at position "+i);

        int high = HEXDIGIT.indexOf(Character.toUpperCase(str.charAt(i+1)));
        int low  = HEXDIGIT.indexOf(Character.toUpperCase(str.charAt(i+2)));

        if(high < 0 || low < 0)
          throw new IllegalArgumentException("'"+str+"': Incorrect hex escape in string at position "+i);

        bb.put((byte)((high << 4) | low));
        i += 2;
      }
      else if(str.charAt(i) == '+')
        bb.put((byte)' ');
      else
        bb.put((byte)str.charAt(i));
    }

    try {
      // Only the bytes written so far (up to position) are decoded as UTF-8, so the unused tail of
      // the buffer is ignored.
      return new String(bb.array(), 0, bb.position(), "UTF-8");
    }
    catch(UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    }

  }

  //-------------------------------------------------------------------------------------------------------------------
  
}

//---------------------------------------------------------------------------------------------------------------------
