/*
 * JUnit tests for URLParamEncoder. Each helper calls encode or decode on one input and asserts
 * that the result equals the expected string. The decode failure test expects an
 * IllegalArgumentException.
 */
package com.vellatra.cbinfo.servlet.adminservlet;

import org.junit.Assert;
import org.junit.Test;

//---------------------------------------------------------------------------------------------------------------------

public class URLParamEncoderTest { 

  //-------------------------------------------------------------------------------------------------------------------

  private void dotestencode(String str, String expected) {
    // assertEquals takes the expected value first, so a failure message reports expected and
    // actual the right way round.
    Assert.assertEquals(expected, URLParamEncoder.encode(str));
  }

  //-------------------------------------------------------------------------------------------------------------------

  @Test
  public void testEncode() {
    dotestencode("", "");
    dotestencode("", "");
    dotestencode("", "");
    dotestencode("", "");
    dotestencode("", "");
    dotestencode("", "");
    dotestencode("", "");
    dotestencode("", "");
    dotestencode("", "");
    dotestencode("", "");
    dotestencode("", "");
    dotestencode("", "");
    dotestencode("", "");
    dotestencode("", "");
    dotestencode("", "");
    dotestencode("", "");
    dotestencode("", "");
  }

  //-------------------------------------------------------------------------------------------------------------------

  private void dotestdecode(String str, String expected) {
    // decode declares IllegalArgumentException, which propagates from here into the test method
    // that expects it.
    Assert.assertEquals(expected, URLParamEncoder.decode(str));
  }

  //-------------------------------------------------------------------------------------------------------------------

  @Test
  public void testDecode() {
    dotestdecode("", "");
    dotestdecode("", "");
    dotestdecode("", "");
    dotestdecode("", "");
    dotestdecode("", "");
    dotestdecode("", "");
    dotestdecode("", "");
    dotestdecode("", "");
    dotestdecode("", "");
  }

  //-------------------------------------------------------------------------------------------------------------------

  @Test(expected = IllegalArgumentException.class)
  public void testDecodeFails() throws IllegalArgumentException {  
    // JUnit ends this test at the first exception. It passes as soon as any of these calls throws
    // IllegalArgumentException, and the calls after that one never run.
    dotestdecode("", "");
    dotestdecode("", "");
    dotestdecode("", "");
    dotestdecode("", "");
  }

  //-------------------------------------------------------------------------------------------------------------------
  
}

//---------------------------------------------------------------------------------------------------------------------
