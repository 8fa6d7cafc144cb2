package com.vellatra.jdaf.paramencryption;

import com.vellatra.jdaf.pcollection.Base64;

/*
 * This class provides a mechanism for encrypting strings using a symmetric algorithm chosen by the implementing class.
 */

abstract public class StringEncrypter
{
	// Tower of code that manages the choice of key and encryption algo for the implementing class
	class AlgoKeyPair {
		/**
		 * Returned key is the table's array itself, not a copy.
		 */
		StringEncrypterInterface algo;
		byte[] key;

		public AlgoKeyPair(StringEncrypterInterface a, byte[] k) {
			algo=a;
			key=k;
		}
		StringEncrypterInterface getAlgo() {
			return algo;
		}
		byte[] getKey() {
			return key;
		}
	}
	abstract int getDefaultAlgoId();
	abstract int getDefaultKeyId();
	abstract AlgoKeyPair getAlgoKeyPair(int algoid, int keyid) throws Exception;

	// Encrypt a string using a symmetric algorithm. The result is a string which can be reversed by a decrypt() (below).
	// Supply a String, get back a String
	public String encrypt(String plaintext) throws Exception
	{
		// Get the default algo and key id, i.e. the one to used for encryption 
		int algoid=getDefaultAlgoId();
		// Output format is "$algo$key$base64$". Both ids are written in clear so decrypt() can
		// select the algo and key.
		int keyid=getDefaultKeyId();

		// Get the algo and key
		AlgoKeyPair akp=getAlgoKeyPair(algoid, keyid);
		StringEncrypterInterface algo=akp.getAlgo();
		
		// Encrypt
		byte[] ciphertext=algo.encrypt(akp.getKey(), plaintext.getBytes());

		// Get the resulting string (option 8: don't break lines)
		return "$"+algoid+"$"+keyid+"$"+Base64.encodeBytes(ciphertext, Base64.DONT_BREAK_LINES)+"$";
	}

	// Decrypt a string previously encrypted by encrypt() (above).
	// Get a String, return a String.
	// Fail if the encrypted string contains anything besides the encrypted data (no prefix or suffix allowed).
	public String decrypt(String ciphertext) throws Exception
	{
		// Split and validate information
		String elements[]=ciphertext.split("\\$");
		// String.split drops trailing empty strings, so "$1$1$abc$" gives 4 elements and 5 only
		// when text follows the last "$".
		if (elements.length<4 || elements.length>5) throw new Exception("Invalid ciphertext \""+ciphertext+"\" (wrong number of fields)");
		if (elements.length==5 && elements[4].length()>0) throw new Exception("Invalid ciphertext \""+ciphertext+"\" (garbage data past end)");
		// A leading "$" is required, making elements[0] empty.
		if (elements[0].length()!=0 || elements[1].length()<1 || elements[2].length()<1 || elements[3].length()<1) throw new Exception("Invalid ciphertext \""+ciphertext+"\"");
		// Rejects signs such as "-1" or "+1" before parsing.
		if (!Character.isDigit(elements[1].charAt(0)) || !Character.isDigit(elements[2].charAt(0))) throw new Exception("Invalid ciphertext \""+ciphertext+"\"");
		int algoid=0;
		int keyid=0;
		// An id too large for int stays 0, which getAlgoKeyPair() rejects.
		try {
			algoid=Integer.parseInt(elements[1]);
			keyid=Integer.parseInt(elements[2]);
		} catch (NumberFormatException e) {
			// Ignore errors on unparseable numbers, they'll be handled gracefully by getAlgoKeyPair() later on.
		}

		// Get the algo and key
		AlgoKeyPair akp=getAlgoKeyPair(algoid, keyid);

		// Decrypt
		StringEncrypterInterface algo=akp.getAlgo();
		// Strings are converted with the platform default charset on both sides, so encrypt and
		// decrypt must run with the same default.
		byte[] raw=Base64.decode(elements[3]);
		byte[] decrypted=algo.decrypt(akp.getKey(), raw);

		// Return the result
		return new String(decrypted);
	}

	// Encrypts and decrypts the supplied String. Throw a RuntimeException if the
	// String does not decrypt to the original text.
	public void testEncryption(String text) throws Exception
	{
		String ciphertext=encrypt(text);
		String plaintext=decrypt(ciphertext);
		if (plaintext.equals(text)==false) throw new RuntimeException("encrypt/decrypt failed");
	}

}
