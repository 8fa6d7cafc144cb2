/*
 * Turns strings into the text form "$algoid$keyid$base64" and back, while subclasses choose the
 * default algorithm and key ids and look up the algorithm and key bytes for any id pair. encrypt
 * always uses the default ids. decrypt reads the ids from the text, so text made under other ids
 * is still resolved through getAlgoKeyPair. testEncryption round-trips a sample string to check
 * that the setup works.
 */
package com.vellatra.cbinfo.servlet.adminservlet;

import com.vellatra.jdaf.paramencryption.StringEncrypterInterface;
import com.vellatra.jdaf.pcollection.Base64;

//---------------------------------------------------------------------------------------------------------------------

public abstract class StringEncrypter  {

  //-------------------------------------------------------------------------------------------------------------------

  class AlgoKeyPair {
    StringEncrypterInterface algo;
    byte[] key;
    public AlgoKeyPair(StringEncrypterInterface algo, byte[] key) { this.algo = algo; this.key = key; }
    StringEncrypterInterface getAlgo() { return algo; }
    byte[] getKey() { return key; }
  }

  //-------------------------------------------------------------------------------------------------------------------

  public String encrypt(String plaintext) throws Exception {
    int algoid = getDefaultAlgoId();
    int keyid = getDefaultKeyId();
    AlgoKeyPair akp = getAlgoKeyPair(algoid, keyid);
    StringEncrypterInterface algo = akp.getAlgo();
    // plaintext.getBytes() here and new String(...) in decrypt both use the platform default
    // charset, so both sides need the same one for non-ASCII text.
    byte[] ciphertext = algo.encrypt(akp.getKey(), plaintext.getBytes());
    return "$"+ algoid + "$" + keyid + "$" + Base64.encodeBytes(ciphertext, Base64.DONT_BREAK_LINES);
  }

  //-------------------------------------------------------------------------------------------------------------------

  public String decrypt(String ciphertext) throws Exception {
    int algoid = 0, keyid = 0;
    // "$1$2$abc" splits into ["", "1", "2", "abc"]. The empty first field is required, so text
    // without a leading '$' is rejected, and so is text with an extra '$'. Trailing empty strings
    // are dropped, so "$1$2$" gives three fields and fails.
    String[] fields = ciphertext.split("\\$");
    if(fields.length != 4 || fields[0].length() != 0 || fields[1].length() < 1 || fields[2].length() < 1 || fields[3].length() < 1)
      throw new Exception("Invalid ciphertext \""+ciphertext+"\"");
    // Rejects ids whose first char is not a digit, such as a leading sign.
    if(!Character.isDigit(fields[1].charAt(0))||!Character.isDigit(fields[2].charAt(0)))      
      throw new Exception("Invalid ciphertext \""+ciphertext+"\"");
    {
      try {
        algoid = Integer.parseInt(fields[1]);
        keyid = Integer.parseInt(fields[2]);
      }
      catch(NumberFormatException e) { }
    }
    AlgoKeyPair akp = getAlgoKeyPair(algoid,  keyid);
    StringEncrypterInterface algo = akp.getAlgo();
    byte[] raw = Base64.decode(fields[3]);
    return new String(algo.decrypt(akp.getKey(), raw));
  }

  //-------------------------------------------------------------------------------------------------------------------

  abstract int getDefaultAlgoId();

  abstract int getDefaultKeyId();

  abstract AlgoKeyPair getAlgoKeyPair(int algoid, int keyid) throws Exception;

  //-------------------------------------------------------------------------------------------------------------------

  public void testEncryption(String text) throws Exception {    
    // Round trip with the default ids. A mismatch or an exception from either direction fails the
    // check.
    String cipher = encrypt(text);
    String cipher2 = decrypt(cipher);
    if(!cipher2.equals(text))
      throw new RuntimeException("encrypt/decrypt failed");
  }

  //-------------------------------------------------------------------------------------------------------------------
  
}

//---------------------------------------------------------------------------------------------------------------------
