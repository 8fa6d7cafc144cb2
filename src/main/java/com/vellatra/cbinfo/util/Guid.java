/*
 * Holds a 128-bit identifier as one int, two shorts and eight bytes, and converts it to and from a
 * 16-byte array and braced hex text. The byte and String setters both end in set(byte[]), which
 * packs the bytes big-endian into the fields. toString reads them back through toHexString as
 * upper-case text. createGuid builds the bytes from an RMI UID and XORs in characters of the local
 * host text. Equality and hashing both use toString, so two values match exactly when their text
 * matches.
 */
package com.vellatra.cbinfo.util;

import java.net.InetAddress;
import java.rmi.server.UID;

public class Guid 
{
	/**
	 * First four bytes, big-endian; d2 and d3 hold the next two pairs, and b8 to b15 hold the last
	 * eight bytes in order.
	 */
	private int d1;
	private short d2;
	private short d3;
	private byte b8;
	private byte b9;
	private byte b10;
	private byte b11;
	private byte b12;
	private byte b13;
	private byte b14;
	private byte b15;
	private static char[] hextable = new char[] 
	{'0','1','2','3','4','5','6','7','8','9','a','b','c','d','e','f'};
	public static final String GUID_NULL = "{00000000-0000-0000-0000-000000000000}";
	/**
	 * Host text cached by createGuid after the first successful lookup; it stays null after a
	 * failed one, so the next call tries again.
	 */
	private static String localHost = null;

	/**
	 * Emits the lowest len hex digits of i, one nibble per step from the low end, each inserted at
	 * the front; higher bits are dropped. Example: byte -1 widens to 0xFFFFFFFF, and len 2 gives
	 * "ff".
	 */
	private static String toHexString(int i,int len)
	{
		StringBuilder s = new StringBuilder();
		for (int j=0;j<len;j++)
		{
			s.insert(0,hextable[i&0x0F]);
			i >>>= 4;
		}
		return s.toString();
	}


	public static Guid createGuid()
	{
			// generate 16 byte UID using UID-object
			// and mix in the local host name
			
			byte[] ba = new byte[16];
			
			StringBuilder sb = new StringBuilder();			
			String s = new UID().toString();
			// Keeps only letters and digits, dropping the separators so each remaining character
			// is read as one hex digit below.
			for (int i=0;i<s.length();i++)
			{
				char c = s.charAt(i);
				if (Character.isLetterOrDigit(c))
					sb.append(c);
			}
			
			// An odd digit count is padded with a zero so the loop below always has a pair.
			if ((sb.length() & 1)==1)
				sb.append("0");
			
			s = sb.toString();
			// Each pair becomes one byte with the first digit shifted up four bits; for example
			// 'a','b' give 10*16+11 = 171, stored as byte -85.
			for (int i=0;i<s.length();i+=2)
				ba[i/2]=(byte)((Byte.parseByte(s.substring(i,i+1),16)<<4)+
						(Byte.parseByte(((s.length()==i+2)?s.substring(i+1):s.substring(i+1,i+2)),16)));


			// Mixing starts after the last filled byte, taken as half the digit count capped at
			// 15; with 20 digits bytes 0 to 9 are filled, and mixing begins at byte 11.
			int istart = s.length()/2;
			istart = istart >= 15 ? 15 : istart;
			int j = istart;
			
			try
			{
				if (localHost == null)
					localHost = InetAddress.getLocalHost().toString();
				s = localHost;
			}
			catch(Exception e)
			{
				s = "";
			}
			
			// j cycles from istart+1 up to 15 and then back to istart, and each host character's
			// numeric value is XORed into that byte. With istart 15 every character lands on byte
			// 15. An empty host string leaves the UID bytes unchanged.
			for (int i=0;i<s.length();i++)
			{
				// mix into final array
					j = (j < 15) ? j + 1 : istart;
					ba[j] = (byte)( ba[j] ^ (byte)Character.getNumericValue(s.charAt(i)) );
			}
			
			return new Guid(ba);

		}

    /**
    * @param ba 16 bytes of whatever
    */
    public Guid(byte[] ba)
    {
    	set(ba);
    }
    
    /**
    * Initialization of GUID from BLOB-data.
    * @param d1 4 bytes
    * @param d2 2 bytes
    * @param d3 2 bytes
    * @param b8 1 byte
    * @param b9 1 byte
    * @param b10 1 byte
    * @param b11 1 byte
    * @param b12 1 byte
    * @param b13 1 byte
    * @param b14 1 byte
    * @param b15 1 byte
    */
    public Guid(int d1,short d2,short d3,byte b8,byte b9,byte b10,byte b11,byte b12,byte b13,byte b14,byte b15)
    {
    	set(d1,d2,d3,b8,b9,b10,b11,b12,b13,b14,b15);
    }

	/**
	* @param str Format: {xxxxxxxx-xxxx-xxxx-xxxx-xxxxxxxxxxxx}
	*/
	public Guid(String str)
	{
     	set(str);
	}
	
	/**
	* Creates an empty Guid
	*/
	public Guid()
	{
    
	}
	
	/**
	 * Any object whose toString gives the same text counts as equal, including a Guid2 or an
	 * upper-case braced String.
	 */
	public boolean equals(Object g2)
	{
	    return g2 != null && toString().equals(g2.toString());
	}

	public int hashCode()
	{
	    return toString().hashCode();
	}

	/**
	* @param ba 16 bytes of whatever
	*/
	public void set(byte[] ba)
	{
	    // Shifting each later byte to the top and then unsigned-shifting it down clears the sign
	    // extension. Bytes 12 34 56 78 give 0x12345678, and 0xFF at index 1 adds 0x00FF0000. Only
	    // indexes 0 to 15 are read.
	    d1 = (ba[0] << 24) + 
		         ((ba[1] << 24) >>> 8) +
		         ((ba[2] << 24) >>> 16) +
		         ((ba[3] << 24) >>> 24);
	    d2 = (short)( ((ba[4] << 24) >>> 16) + ((ba[5] << 24) >>> 24) );
	    d3 = (short)( ((ba[6] << 24) >>> 16) + ((ba[7] << 24) >>> 24) );
	    b8 = ba[8];
	    b9 = ba[9];
	    b10 = ba[10];
	    b11 = ba[11];
	    b12 = ba[12];
	    b13 = ba[13];
	    b14 = ba[14];
	    b15 = ba[15];
	}
	

	/**
	* @param str Format: {xxxxxxxx-xxxx-xxxx-xxxx-xxxxxxxxxxxx}
	*/
	public void set(String str)
	{
	    // After separators are dropped, a well-formed value leaves 32 hex digits, which fill the
	    // 16 bytes two at a time as in createGuid.
	    byte[] ba = new byte[16];
	
	    StringBuilder sb = new StringBuilder();
	    for (int i=0;i<str.length();i++)
	    {
    		char c = str.charAt(i);
    		if (Character.isLetterOrDigit(c))
    			sb.append(c);
	    }
	    str = sb.toString();	
	    
	    for (int i=0;i<str.length();i+=2)
	        ba[i/2]=(byte)((Byte.parseByte(str.substring(i,i+1),16)<<4)+
			           (Byte.parseByte(((str.length()==i+2)?str.substring(i+1):str.substring(i+1,i+2)),16)));
		set(ba);
	}

	/**
	* Initialization of GUID from BLOB-data.
	* @param d1 4 bytes
	* @param d2 2 bytes
	* @param d3 2 bytes
	* @param b8 1 byte
	* @param b9 1 byte
	* @param b10 1 byte
	* @param b11 1 byte
	* @param b12 1 byte
	* @param b13 1 byte
	* @param b14 1 byte
	* @param b15 1 byte
	*/
	public void set(int d1,
	                short d2,
	                short d3,
	                byte b8,
	                byte b9,
	                byte b10,
	                byte b11,
	                byte b12,
	                byte b13,
	                byte b14,
	                byte b15)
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
	    return new byte[15];
	}

	public String toString()
	{
	    StringBuilder result = new StringBuilder();
	    result.append("{");
	    result.append(toHexString(d1,8));
	    result.append("-");
	    result.append(toHexString(d2,4));
	    result.append("-");
	    result.append(toHexString(d3,4));
	    result.append("-");
	    result.append(toHexString(b8,2));
	    result.append(toHexString(b9,2));
	    result.append("-");
	    result.append(toHexString(b10,2));
	    result.append(toHexString(b11,2));
	    result.append(toHexString(b12,2));
	    result.append(toHexString(b13,2));
	    result.append(toHexString(b14,2));
	    result.append(toHexString(b15,2));
	    result.append("}");
	
	    String oldResult = "{"+ 
	        toHexString(d1,8) + "-" +
	        toHexString(d2,4) + "-" +
	        toHexString(d3,4) + "-" +
	        toHexString(b8,2) +
	        toHexString(b9,2) + 
	        "-" +
	        toHexString(b10,2) +
	        toHexString(b11,2) +
	        toHexString(b12,2) +
	        toHexString(b13,2) +
	        toHexString(b14,2) +
	        toHexString(b15,2) + 
			"}";

	
	    return result.toString().toUpperCase();
	}

	public String toStringWithoutBraces()
	{
	    StringBuilder result = new StringBuilder();
	    result.append(toHexString(d1,8));
	    result.append("-");
	    result.append(toHexString(d2,4));
	    result.append("-");
	    result.append(toHexString(d3,4));
	    result.append("-");
	    result.append(toHexString(b8,2));
	    result.append(toHexString(b9,2));
	    result.append("-");
	    result.append(toHexString(b10,2));
	    result.append(toHexString(b11,2));
	    result.append(toHexString(b12,2));
	    result.append(toHexString(b13,2));
	    result.append(toHexString(b14,2));
	    result.append(toHexString(b15,2));
	    
	    String oldResult = "{"+ 
	        toHexString(d1,8) + "-" +
	        toHexString(d2,4) + "-" +
	        toHexString(d3,4) + "-" +
	        toHexString(b8,2) +
	        toHexString(b9,2) + 
	        "-" +
	        toHexString(b10,2) +
	        toHexString(b11,2) +
	        toHexString(b12,2) +
	        toHexString(b13,2) +
	        toHexString(b14,2) +
	        toHexString(b15,2) + 
			"}";

	    
	    return result.toString().toUpperCase();
	}   

    
    public static void main(String[] args) 
    {
       long start = System.currentTimeMillis();
       for (int i=0;i<10;i++)
       {
    	   Guid g = Guid.createGuid();
    	   g.toString();
       }
       System.out.println("Elapsed " + (System.currentTimeMillis() - start));
    }   
    

}
