package com.vellatra.cbinfo.servlet.adminservlet;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

/**
 * This is a static class that can encode Strings to be used 
 * in URLs. 
 * <P>
 * There is nothing fancy we encode
 * non-printable characters, HTTP delimiters, and other characters
 * that could cause trouble in a URL, such as %.
 *
 * <P>
 * The default encoding UTF-8 is used.
 */
public class URLParamEncoder
{
  // Upper-case hex digits used for %HH escapes.
  static final String HEXDIGIT = "0123456789ABCDEF";
  private static final byte [] hexdigit = "0123456789ABCDEF".getBytes();
  private static boolean [] escape = new boolean [256];

  static
  {
    /* 0..31 are non-printable control characters, 32 is space */
    for( int i = 0; i < 33; i++ ) escape[i] = true;
    for( int i = 127; i < 256; i++ ) escape[i] = true;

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

  private URLParamEncoder () {}

  /**
   * Encode String s for use in a URL
   * @param s The String to encode
   * @return a String in which special characters are escaped with %HH
   */
  public static String encode (String s)
  {
    assert s != null;
    
    byte [] b;
    int i, l, c, e;

    try
    {
      b = s.getBytes("UTF-8"); // TODO: should look at HTTP_CHARSET
    }
    catch(UnsupportedEncodingException e2)
    {
      throw new RuntimeException(e2);
    }
    for(e = i = 0, l = b.length; i < l; i++)
    {
      c = b[i] & 0xff;
      if(escape[c]) e++;
    }
    if(e == 0) return s.toString();        // Nothing to escape.
    return encode(new StringBuilder(s.length() + (e << 1)),b).toString();
  }

  /**
   * Encode String s for use in a URL and append the resulting String to a
   * StringBuilder
   * @param sb the StringBuilder
   * @param s the String
   * @return the new StringBuilder
   */
  public static StringBuilder encode (StringBuilder sb, String s)
  {
    assert sb != null;
    assert s != null;
    
    byte [] b;
    int i, l, c, e;

    try
    {
      b = s.getBytes("UTF-8"); // TODO: should look at HTTP_CHARSET
    }
    catch(UnsupportedEncodingException e2)
    {
      throw new RuntimeException(e2);
    }
    for(e = i = 0, l = b.length; i < l; i++)
    {
      c = b[i] & 0xff;
      if(escape[c]) e++;
    }
    if(e == 0) return sb.append(s);        // Nothing to escape.
    return encode(sb,b);
  }

  public static StringBuilder encode (StringBuilder sb, byte [] b)
  {
    int i, l, c;
    for(i = 0, l = b.length; i < l; i++)
    {
      c = b[i] & 0xff;
      if(escape[c])
      {
        if ( c == ' ' )
        {
          sb.append('+');
        }
        else
        {
          sb.append('%');
          sb.append((char)hexdigit[c >> 4]);
          sb.append((char)hexdigit[c & 0x0f]);
        }
      }
      else sb.append((char)c);
    }
    return sb;
  } 
  
  /**
   * Minimal encoding. do only encoding of &=%+
   */
  public static String minEncode(String str)
  {
    // take shortcut
    if (str.indexOf('&') < 0 && str.indexOf('=') < 0 && str.indexOf('%') < 0 && str.indexOf('+') < 0)
      return str;
    else // zero allocation not possible
      return _minEncode(new StringBuilder(str.length()+16),str).toString();  // TODO: allocate an estimate of requireds bytes
  }
  
  public static StringBuilder minEncode(StringBuilder sb, String str)
  {
    // take shortcut
    if (str.indexOf('&') < 0 && str.indexOf('=') < 0 && str.indexOf('%') < 0 && str.indexOf('+') < 0)
      return sb.append(str);
    else
      return _minEncode(sb,str);
  }
  
  public static StringBuilder _minEncode(StringBuilder sb, String str)
  {
    for(int i = 0; i < str.length(); ++i)
    {
      char ch = str.charAt(i);
      switch (ch)
      {
        case '&':
        case '=':
        case '%':
        case '+':
          sb.append('%');
          sb.append((char)hexdigit[ch >> 4]);
          sb.append((char)hexdigit[ch & 0x0f]);          
          break;
        default:          
          sb.append(ch);
      }
    }
    return sb;
  }

  /**
   * Decode String s
   * @param s the String
   * @exception IllegalArgumentException if the String contains incorrect
   *                                     escapes.
   * @return the decoded String
   */
  public static String decode (String s) 
    throws IllegalArgumentException
  {
    assert s != null;
    
    if(s.indexOf('%') < 0  && s.indexOf('+') < 0) return s;
    ByteBuffer bb = ByteBuffer.allocate(s.length());
    for(int i = 0; i < s.length(); i++)
    {
      int a, b;
      if(s.charAt(i) == '%')
      {
        if(i + 2 >= s.length())
          throw new IllegalArgumentException("'" + s
                                             + "': Incomplete hex escape in string at position "
                                             + i);
        a = HEXDIGIT.indexOf(Character.toUpperCase(s.charAt(i+1)));
        b = HEXDIGIT.indexOf(Character.toUpperCase(s.charAt(i+2)));
        if(a < 0 || b < 0)
          throw new IllegalArgumentException("'" + s
                                             + "': Incorrect hex escape in string at position "
                                             + i);
        bb.put((byte)((a << 4) | b));
        i += 2;
      }
      else if (s.charAt(i) == '+')
      {
        bb.put((byte)32);
      }
      else bb.put((byte)s.charAt(i));
    }
    try
    {
      return new String(bb.array(),0,bb.position(),"UTF-8");
    }
    catch (UnsupportedEncodingException uee)
    {
      throw new RuntimeException(uee);
    }
  }

  /**
   * Decode String s and append its contents to StringBuilder sb
   * @param sb the StringBuilder
   * @param s the String
   * @exception IllegalArgumentException if the String contains incorrect
   *                                     escapes.
   * @return sb
   */
  public static StringBuilder decode (StringBuilder sb, String s) 
    throws IllegalArgumentException
  {
    assert sb != null;
    assert s != null;
    
    return sb.append(decode(s));
  }
}
