package com.vellatra.jdaf.paramencryption;

/**
 * Encrypts parameter values for the configuration files (param encrypted="true") and decrypts
 * them again when the files are read.
 */
public interface ParamEncrypter
{
	/**
	 * @return a ciphertext that decrypt() turns back into plaintext.
	 */
	public String encrypt(String plaintext) throws Exception;

	/**
	 * @throws Exception if the ciphertext is not one that encrypt() made with a known key.
	 */
	public String decrypt(String ciphertext) throws Exception;
}
