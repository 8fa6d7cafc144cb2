/*
 * Round-trip test: each input goes through a shared JDAFParamEncrypter's encrypt and then decrypt,
 * and must come back unchanged, with the encrypted form printed for inspection.
 */
package com.vellatra.jdaf.paramencryption;

import org.junit.Assert;
import org.junit.Test;

public class JDAFParamEncrypterTest
{
	JDAFParamEncrypter enc=new JDAFParamEncrypter();

	/**
	 * Performs one round trip and fails the test through JUnit if decrypting the encrypted text
	 * does not give back the input.
	 */
	private void dotestJDAFParamEncrypter(String plaintext) throws Exception
	{
		assert(plaintext!=null);

		String encrypted=enc.encrypt(plaintext);
		System.out.println("'"+plaintext+"' encrypts to '"+encrypted+"'");

		Assert.assertEquals(enc.decrypt(encrypted), plaintext);
	}

	@Test
	public void testJDAFParamEncrypter() throws Exception
	{
		// Input lengths are 0, 1, 2 and 3, then multiples of six up to 48.
		dotestJDAFParamEncrypter("");
		dotestJDAFParamEncrypter("a");
		dotestJDAFParamEncrypter("ab");
		dotestJDAFParamEncrypter("abc");
		dotestJDAFParamEncrypter("abcdef");
		dotestJDAFParamEncrypter("abcdefabcdef");
		dotestJDAFParamEncrypter("abcdefabcdefabcdef");
		dotestJDAFParamEncrypter("abcdefabcdefabcdefabcdef");
		dotestJDAFParamEncrypter("abcdefabcdefabcdefabcdefabcdef");
		dotestJDAFParamEncrypter("abcdefabcdefabcdefabcdefabcdefabcdef");
		dotestJDAFParamEncrypter("abcdefabcdefabcdefabcdefabcdefabcdefabcdef");
		dotestJDAFParamEncrypter("abcdefabcdefabcdefabcdefabcdefabcdefabcdefabcdef");
	}
}
