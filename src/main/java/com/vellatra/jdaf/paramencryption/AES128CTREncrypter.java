package com.vellatra.jdaf.paramencryption;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Authenticated encryption from raw AES block operations in counter mode plus HMAC-SHA1 cut to 16
 * bytes; output is iv | encrypted(plaintext, pad, hmac).
 */
public class AES128CTREncrypter implements StringEncrypterInterface
{
	public static final String S_SHA1PRNG="SHA1PRNG";
	private static final String S_HmacSHA1="HmacSHA1";
	public static final String S_AES="AES";
	public static final String S_AES_ECB_Nopadding="AES/ECB/Nopadding";

	/**
	 * Shared by all instances; the first constructor creates it and later ones reuse it.
	 */
	private static SecureRandom csprng=null;

	public static final int	BLOCKSIZE=16;	// AES
	public static final int IVSIZE=16;  // 128 bits for AES
	public static final int HMACSIZE=16; // HMAC-SHA1-128

	public AES128CTREncrypter()
	{
		try {
			if (csprng==null) csprng=SecureRandom.getInstance(S_SHA1PRNG);
		} catch (NoSuchAlgorithmException e) {
			// A missing SHA1PRNG provider surfaces as an unchecked exception.
			throw new RuntimeException(e.toString());
		}
	}

	// Encrypt and authenticate plaintext, return the result as a byte array of iv, ciphertext and hmac
	//
	// Uses AES in ECB mode to implement CTR mode for encryption
	// Uses HMAC-SHA1 for authentication
	// Applies HMAC-SHA1 to the plaintext but HMACs are only 128 bits (to fit AES blocksize)
	// Pads the plaintext to the blocksize (16 bytes for AES) - at least one byte, each pad byte holding the pad length.
	public byte[] encrypt(byte[] keybytes, byte[] plaintext)
	{
		// Calculate space required by plaintext
		int plaintextblocks=(plaintext.length+1+(BLOCKSIZE-1))/BLOCKSIZE;

		// Add up to 3 random blocks to make traffic analysis harder
		int paddingblocks=csprng.nextInt(4);

		// Generate the IV for CTR mode
		byte[] iv=new byte[IVSIZE];
		csprng.nextBytes(iv);

		// Apply HMAC
		byte[] hmac;
		try
		{
		    Mac hmacsha1=Mac.getInstance(S_HmacSHA1);
		    hmacsha1.init(new SecretKeySpec(keybytes, S_HmacSHA1));
			// The HMAC covers the plaintext only, not the pad or IV; only its first HMACSIZE of 20
			// bytes are kept.
			hmac=hmacsha1.doFinal(plaintext);
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}

		// Allocate space for the ciphertext
		int ctsize=IVSIZE+plaintextblocks*BLOCKSIZE+paddingblocks*BLOCKSIZE+HMACSIZE;
		// Example: 5 byte plaintext gives (5+1+15)/16=1 block; with 2 random blocks
		// ctsize=16+16+32+16=80. Empty plaintext still takes one block.
		byte[] ciphertext=new byte[ctsize];

		// Copy plaintext into buffer with leading space for IV
		System.arraycopy(plaintext, 0, ciphertext, IVSIZE, plaintext.length);

		// Add padding, length of padding in number of bytes
		int padlen=ctsize-IVSIZE-plaintext.length-HMACSIZE;
		// Example above: padlen=80-16-5-16=43. padlen is always 1..64, so the byte value stays
		// positive.
		for (int i=0; i<padlen; ++i) ciphertext[IVSIZE+plaintext.length+i]=(byte)padlen;

		// Copy hmac into buffer
		System.arraycopy(hmac, 0, ciphertext, ctsize-HMACSIZE, HMACSIZE);
		burn(hmac);

		// Apply the key stream to ciphertext (i.e. plaintext followed by pad and padlen followed by hmac)
		applyKeyStream(keybytes, iv, ciphertext, IVSIZE, ctsize-IVSIZE);

		// Copy iv to ciphertext
		System.arraycopy(iv, 0, ciphertext, 0, IVSIZE);
		// Written after the keystream pass because applyKeyStream only touches bytes from IVSIZE
		// on, so the IV stays in clear.
		burn(iv);

		return ciphertext;
	}

	// Decrypt and verify ciphertext, returns plaintext as byte[]
	public byte[] decrypt(byte[] key, byte[] ciphertext) throws Exception
	{
		byte[] iv=new byte[IVSIZE];
		byte[] hmac=new byte[HMACSIZE];

		// Minimum is 48 bytes: IV, one data block, HMAC.
		if (ciphertext.length<IVSIZE+BLOCKSIZE+HMACSIZE) throw new Exception("Ciphertext too short");

		// Copy iv to iv-buffer
		System.arraycopy(ciphertext, 0, iv, 0, IVSIZE);

		// Allocate plaintext buffer (=ciphertext)
		int ptsize=ciphertext.length-IVSIZE;
		// Must be whole blocks because applyKeyStream XORs full 16 byte blocks; the HMAC is itself
		// one block.
		if (ptsize%BLOCKSIZE!=0) throw new Exception("Ciphertext is not a multiple of "+BLOCKSIZE);
        byte[] plaintext=new byte[ptsize];

		// Copy ciphertext to plaintext buffer (strip off leading iv)
		System.arraycopy(ciphertext, IVSIZE, plaintext, 0, ciphertext.length-IVSIZE);

		// Apply Keystream to (decrypt)
		applyKeyStream(key, iv, plaintext, 0, ptsize); 

		// Extract hmac from last bytes
		System.arraycopy(plaintext, plaintext.length-HMACSIZE, hmac, 0, HMACSIZE);

		// Get padlen from length byte after stripping hmac
		int padlen=plaintext[plaintext.length-1-HMACSIZE]&0xff; // Mask to prevent sign extension
		// padlen must fit in front of the HMAC; a bad value is forced to 1 so the remaining work
		// still runs and failure is reported only once, below.
		boolean padok=padlen>=1 && padlen<=plaintext.length-HMACSIZE;
		if (!padok) padlen=1;

		// Validate padding (result is evaluated together with the HMAC below)
		int paddiff=0;
        // Differences are OR-ed together rather than returning at the first mismatch.
        for (int i=padlen-1; i>=0; --i) paddiff|=(plaintext[plaintext.length-padlen-HMACSIZE+i]^(byte)padlen);
        padok=padok && paddiff==0;
        
        // Remove hmac from end and other padding, i.e. up to and including the last byte's corresponding position
        int nopadlen=plaintext.length-padlen-HMACSIZE;
        // Never negative, as padlen was bounded by plaintext.length-HMACSIZE.
        byte[] nopadding=new byte[nopadlen];
        System.arraycopy(plaintext, 0, nopadding, 0, nopadlen);

        // Verify HMAC
        byte[] newhmac=new byte[HMACSIZE];
		try {
		    Mac hmacsha1=Mac.getInstance(S_HmacSHA1);
		    hmacsha1.init(new SecretKeySpec(key, S_HmacSHA1));
			System.arraycopy(hmacsha1.doFinal(nopadding), 0, newhmac, 0, HMACSIZE);
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
        boolean hmacok=MessageDigest.isEqual(hmac, newhmac);
        // Bad padding and a bad HMAC give the same exception.
        if (!padok || !hmacok) throw new Exception("Ciphertext validation failed");

		return nopadding;
	}

	/**
	 * XORs a keystream over data[offset, offset+length); length must be a multiple of BLOCKSIZE.
	 * The same call encrypts and decrypts.
	 */
	private void applyKeyStream(byte[] keybytes, byte[] iv, byte[] data, int offset, int length)
	{
		try
		{
			SecretKeySpec key=new SecretKeySpec(keybytes, S_AES);
			Cipher aes128ecb=Cipher.getInstance(S_AES_ECB_Nopadding); // no padding as counter block should be aligned anyway
			aes128ecb.init(Cipher.ENCRYPT_MODE, key);
			// The counter block starts from the AES encryption of the IV, not the IV itself.
			byte[] ctrblock=aes128ecb.doFinal(iv);

			int blockstart = 0;
			// The counter restarts at 0 for every message, so distinct keystreams depend on the
			// random IV.
			for (int ctr=0; blockstart < length; ++ctr) {
				// CTR block counter is in the 4 last bytes of the IV block
				Marshalling.intToBytes(ctr, ctrblock, 12);
				// Encrypt
				byte[] keystream=aes128ecb.doFinal(ctrblock);
				for (int i=0; i < BLOCKSIZE; ++i) {
					data[offset+blockstart+i] ^= keystream[i];
					keystream[i]=0;
				}
				blockstart += BLOCKSIZE;
			}
			burn(ctrblock);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Zeroes the caller's array in place.
	 */
	public void burn(byte[] bytes) {
		for (int i=0; i<bytes.length; ++i) bytes[i]=0;
	}

}
