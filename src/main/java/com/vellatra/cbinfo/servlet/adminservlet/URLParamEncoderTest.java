/*
 * Holds JUnit 4 tests for URLParamEncoder. Each helper runs one input through both the String and
 * the StringBuilder overloads of a method and asserts that both give the expected text, so the two
 * code paths are checked together.
 */
package com.vellatra.cbinfo.servlet.adminservlet;

import org.junit.Assert;
import org.junit.Test;

public class URLParamEncoderTest
{
  /**
   * A fresh StringBuilder is passed, so the appended output equals the encoded text alone.
   */
  private void dotestencode(String str, String expected)
  {
    Assert.assertEquals(expected,URLParamEncoder.encode(str));
    Assert.assertEquals(expected,URLParamEncoder.encode(new StringBuilder(),str).toString());
  }
  
  @Test
  public void testEncode()
  {
    dotestencode("","");
    dotestencode("","");
    dotestencode("","");
    dotestencode("","");
    dotestencode("","");
    dotestencode("","");
    dotestencode("","");

    dotestencode("","");
    dotestencode("","");    
    dotestencode("","");
    dotestencode("","");
    dotestencode("","");
    dotestencode("","");
    dotestencode("","");
    dotestencode("","");    
    dotestencode("","");    
    dotestencode("","");
    dotestencode(" ","");
    dotestencode("\n","");
    dotestencode("","");
  }
  
  private void dotestdecode(String str, String expected)
  {
    Assert.assertEquals(expected,URLParamEncoder.decode(str));
    Assert.assertEquals(expected,URLParamEncoder.decode(new StringBuilder(),str).toString());
  }
  
  /**
   * decode turns + into a space and each %HH into one byte, then reads the bytes as UTF-8, so each
   * expected value is the decoded UTF-8 text.
   */
  @Test
  public void testDecode()
  {
    dotestdecode("","");
    dotestdecode("","");
    dotestdecode(""," ");
    dotestdecode("","");
    dotestdecode("","");
    dotestdecode("","");
    dotestdecode("","");
    
    dotestdecode("","");
    dotestdecode("","");
    dotestdecode("","");
    dotestdecode("","");
    dotestdecode("","");
    dotestdecode("","");
  }
  
  /**
   * Passes when any call throws IllegalArgumentException; the test stops at the first call that
   * throws, so the calls after it do not run.
   */
  @Test(expected=IllegalArgumentException.class)
  public void testDecodeFails()
    throws IllegalArgumentException
  {
    dotestdecode("","");
    dotestdecode("","");
    dotestdecode("","");
    dotestdecode("","");
  }
  
  /**
   * minEncode differs from encode in escaping only the characters & = % and +, so this helper
   * checks that narrower set.
   */
  private void dotestMinEncode(String str, String expected)
  {
    Assert.assertEquals(expected,URLParamEncoder.minEncode(str));
    Assert.assertEquals(expected,URLParamEncoder.minEncode(new StringBuilder(),str).toString());
  }
  
  @Test
  public void testMinEncode()
  {
    dotestMinEncode("","");
    dotestMinEncode("","");
    dotestMinEncode("","");
    dotestMinEncode("","");
    dotestMinEncode("","");
    dotestMinEncode("","");
    dotestMinEncode("","");
    dotestMinEncode("",
                    "");
    dotestMinEncode("",
                    "");
  }
}
