/*
 * Converts int and long values to and from big-endian byte arrays. Each reader is the inverse of
 * its writer, and the forms without an offset use offset 0. The caller must supply 4 bytes for an
 * int or 8 bytes for a long from the offset on; fewer raises ArrayIndexOutOfBoundsException.
 */
package com.vellatra.jdaf.paramencryption;

/**
 * Marshalling of various simple datatypes.
 */
public class Marshalling
{
	/**
	 * The class cannot be instantiated; it only has static methods.
	 */
	private Marshalling()
	{
	}

	public static void intToBytes(int n, byte[] dst)
	{
		intToBytes(n, dst, 0);
	}

	public static void intToBytes(int n, byte[] dst, int offset)
	{
		// The most significant byte goes first: 0x01020304 is written as {1, 2, 3, 4}.
		dst[offset++] = (byte)(n >>> 24);
		dst[offset++] = (byte)(n >>> 16);
		dst[offset++] = (byte)(n >>> 8);
		dst[offset++] = (byte)(n >>> 0);
	}

	public static int bytesToInt(byte[] bytes)
	{
		return bytesToInt(bytes, 0);
	}

	public static int bytesToInt(byte[] bytes, int offset)
	{
		// The & 255 mask stops sign extension: the byte -1 contributes 255, so {-1, 0, 0, 1} reads
		// as 0xFF000001.
		int n = bytes[offset++] & 255;
		n = (n << 8) | (bytes[offset++] & 255);
		n = (n << 8) | (bytes[offset++] & 255);
		n = (n << 8) | (bytes[offset++] & 255);
		return n;
	}

	public static void longToBytes(long n, byte[] dst)
	{
		longToBytes(n, dst, 0);
	}

	public static void longToBytes(long n, byte[] dst, int offset)
	{
		// The >>> shifts move each byte down, and the (byte) cast keeps only its low 8 bits.
		dst[offset++] = (byte)(n >>> 56);
		dst[offset++] = (byte)(n >>> 48);
		dst[offset++] = (byte)(n >>> 40);
		dst[offset++] = (byte)(n >>> 32);
		dst[offset++] = (byte)(n >>> 24);
		dst[offset++] = (byte)(n >>> 16);
		dst[offset++] = (byte)(n >>> 8);
		dst[offset++] = (byte)(n >>> 0);
	}

	public static long bytesToLong(byte[] bytes)
	{
		return bytesToLong(bytes, 0);
	}

	public static long bytesToLong(byte[] bytes, int offset)
	{
		// Each masked byte is an int from 0 to 255 that widens to long before the shifts.
		long n = bytes[offset++] & 255;
		n = (n << 8) | (bytes[offset++] & 255);
		n = (n << 8) | (bytes[offset++] & 255);
		n = (n << 8) | (bytes[offset++] & 255);
		n = (n << 8) | (bytes[offset++] & 255);
		n = (n << 8) | (bytes[offset++] & 255);
		n = (n << 8) | (bytes[offset++] & 255);
		n = (n << 8) | (bytes[offset++] & 255);
		return n;
	}
}
