package com.vellatra.jdaf.paramencryption;

/**
 * The parameter encrypter of the framework: the ciphertext format, algorithms and keys of
 * JDAFStringEncrypter.
 */
public class JDAFParamEncrypter extends JDAFStringEncrypter implements ParamEncrypter
{
}
