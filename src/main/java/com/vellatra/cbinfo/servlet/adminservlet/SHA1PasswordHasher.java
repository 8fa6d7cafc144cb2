package com.vellatra.cbinfo.servlet.adminservlet;

import com.vellatra.jdaf.log.server.JdafLogger;
import com.vellatra.jdaf.paramencryption.Marshalling;
import com.vellatra.jdaf.pcollection.Base64;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Date;

/**
 * A stored hash is Base64 of 45 bytes: iteration exponent (1), timestamp (8), salt (16), iterated
 * SHA-1 (20).
 */
public class SHA1PasswordHasher implements PasswordHasherInterface
{
	@SuppressWarnings("hiding")
	private static final JdafLogger logger  = new JdafLogger(SHA1PasswordHasher.class);
					
	// The iteration exponent starts at ITEXPMIN in 2011 and grows by one every 18 months,
	// doubling the work each time
	
	public static final String S_SHA1PRNG = "SHA1PRNG";
	public static final String S_SHA1 = "SHA1";
	
	private static final int ITEXPMIN =  18; 
	private static final int TIMESIZE =  8;
	private static final int SALTSIZE =  16;
	private static final int SHA1SIZE =  20;
	private static final int SHA1PASSHASHLEN = TIMESIZE + SALTSIZE + SHA1SIZE + 1; // Length of  binary representation of calculated hash
																		// itexp (1) + time (8) + salt(16) + hash (20) = 45
	// Offsets into stored information
	private static final int ITEXP_OFFSET = 0;
	private static final int TIME_OFFSET = 1;
	private static final int SALT_OFFSET = 9;
	private static final int SHA1_OFFSET = 25;
	
	// Base64 decoder
	private java.util.Base64.Decoder b64dec = java.util.Base64.getMimeDecoder();
	
	// Cryptographic random number generator 
	private static SecureRandom csprng;

	// variables set by constructor
	private int itexpcurrent;

	public SHA1PasswordHasher()
	{
		// Get secure random number generator instance
		try
		{
			// The generator is static and created on first construction, so it is shared by all
			// instances.
			if (csprng==null)
				csprng = SecureRandom.getInstance(S_SHA1PRNG);
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new RuntimeException(e.toString());
		}

		// Calculate iteration exponent for SHA1
		int year = new Date().getYear()+1900;
		// Integer division gives 2 steps per 3 years. For example, 2011 and 2012 give 18, 2013
		// gives 19, and 2014 gives 20.
		this.itexpcurrent = ITEXPMIN + ((year-2011)*2/3);
	}
	
	@Override
	public String newHashFromPassword( String password)
	{
		// Generate current time, date, salt and create corresponding hash code
		byte [] time = new byte[TIMESIZE];
		byte [] salt = new byte[SALTSIZE];
		
		// Get a new random salt number
		csprng.nextBytes(salt);
		
		// Store the current time in milliseconds
		Marshalling.longToBytes( System.currentTimeMillis(), time);

		// Now create the hashcode in a byte buffer
		byte[] hash = genHash( itexpcurrent, time, salt,  password.getBytes());
		
		// return BASE64 encoded string of hash
		return Base64.encodeBytes(hash,Base64.DONT_BREAK_LINES);
	}

	@Override
	public boolean isValidHash( String hash)
	{
		// Check if this is a correctly formatted hash (whould decode to exactly SHA1PASSHASHLEN bytes
		byte [] raw;
		
		try
		{
			raw = b64dec.decode(hash);
		}
		catch (IllegalArgumentException e)
		{
			return false;
		}
		if (raw.length != SHA1PASSHASHLEN)
			return false;
		
		// Get the iteration exponent
		int itexp = (raw[ITEXP_OFFSET]) & 0xff;
		// Is iteration exponent within valid range?
		if (itexp >= ITEXPMIN && itexp <= itexpcurrent+1)
			return true;
		else
			return false;
	}
	
	
	@Override
	public boolean comparePasswordToHash( String password, String hash)
	{
		// Check if this is a correctly formatted hash (whould decode to exactly SHA1PASSHASHLEN bytes
		byte [] hash2;
		byte [] hash1;
		
		try
		{
			hash1 = b64dec.decode(hash);
		}
		catch (IllegalArgumentException e)
		{
			return false;
		}
		if (hash1.length != SHA1PASSHASHLEN)
			return false;
		
		// Get the iteration exponent
		int itexp = (hash1[ITEXP_OFFSET]) & 0xff;
		if (itexp < ITEXPMIN || itexp > itexpcurrent+1)
		{
			// Hash was created with incorrect iteration exponent => This shouldn't be the case
			logger.error("Invalid iteration exponent in stored password hash (itexp = " + itexp + ")");
			return false;
		}
		
		// Get the time
		byte [] time = new byte[TIMESIZE];
		// Time and salt are read back from the stored record so genHash rebuilds an identical
		// record.
		System.arraycopy(hash1, TIME_OFFSET,time,0,TIMESIZE); 
		
		// Get the salt
		byte [] salt = new byte[SALTSIZE];
		System.arraycopy(hash1, SALT_OFFSET,salt,0,SALTSIZE); 
		
		// Now create the hashcode in a byte buffer
		hash2 = genHash( itexp, time, salt,  password.getBytes());
		
		// Are the two hash codes equal?
		if (Arrays.equals(hash1, hash2))
			return true;
		else
		{
			return false;
		}
	}
	
	
	// Method to create a new 'hash code' from an iteration exponent, time and salt and a raw password
	private byte[] genHash(int itexp, byte[] time, byte[] salt, byte[] pass)
	{
		// Do a iterated sha1 check on a password etc.
		
		// Get sha1 algorithm implementation
		MessageDigest sha1;
		try
		{
			sha1 = MessageDigest.getInstance(S_SHA1);
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new RuntimeException(e.toString());
		}
		
		// initial hash = sha1( time + salt + pass)
		sha1.reset();
		sha1.update(time);
		sha1.update(salt);
		sha1.update(pass); 
		byte [] hash = sha1.digest();
		
		// loop 2^(itexp+1) times to create hash = sha1(salt + hash)
		byte [] buf = new byte[SALTSIZE + SHA1SIZE];
		System.arraycopy(salt,0,buf,0,SALTSIZE);
		
		// 2<<itexp is 2^(itexp+1) rounds. For example, itexp 18 gives 524288 rounds. The counter
		// is a long.
		for (long i=(2L<<itexp);i-->0;)
		{
			System.arraycopy(hash,0,buf,SALTSIZE,SHA1SIZE);
			hash = sha1.digest(buf);
		}
			
		// Now create a buffer with the following data:
		// 1 byte	True Iteration Exponent
		// TIMESIZE bytes timestamp
		// SALTSIZE bytes salt
		// SHA1SIZE bytes hash
		
		byte [] data = new byte[SHA1PASSHASHLEN];
		
		// The exponent actually used is stored here, so later comparisons repeat the same work
		// even after itexpcurrent grows.
		data[ITEXP_OFFSET] = (byte) itexp;
		
		System.arraycopy(time,0,data,TIME_OFFSET,TIMESIZE); 
		System.arraycopy(salt,0,data,SALT_OFFSET,SALTSIZE); 
		System.arraycopy(hash,0,data,SHA1_OFFSET,SHA1SIZE); 
		
		return data;
	}
	
}
