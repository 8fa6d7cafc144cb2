/*
 * JUnit tests that pass each input through CookieEncoder.encode or decode and compare the result
 * with an expected string.
 */
package com.vellatra.cbinfo.servlet.adminservlet;

import org.junit.Assert;
import org.junit.Test;

public class CookieEncoderTest {
    @Test
    public void testEncode() {
	dotestencode("", "");
	dotestencode("", "");
	dotestencode("", "");
	dotestencode("", "");
	dotestencode("", "");
	dotestencode("", "");
	dotestencode("", "");
    }

    /**
     * assertEquals takes the expected value first, so a failure reports expected and actual the
     * right way round.
     */
    private void dotestencode(String str, String expected) {
	String encoded = CookieEncoder.encode(str);
	Assert.assertEquals(expected, encoded);
    }
    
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
	dotestdecode("", "");
	dotestdecode("", "");
	dotestdecode("", "");
	dotestdecode("", "");
	dotestdecode("", "");
	dotestdecode("", "");
	dotestdecode("", "");
    }

    /**
     * Same pattern as dotestencode, applied to decode.
     */
    private void dotestdecode(String str, String expected) {
	String decoded = CookieEncoder.decode(str);
	Assert.assertEquals(expected, decoded);
    }
}
