/*
 * Unit test checking that MapserverQueryStringEncoder produces the expected percent-encoded text
 * for a set of inputs.
 */
package com.vellatra.cbinfo.request.server.mapserver;

import org.junit.Assert;
import org.junit.Test;

public class MapserverQueryStringEncoderTest {

	/**
	 * Checks both the String overload and the StringBuilder overload, so they must give identical
	 * results for the same input.
	 */
	private void dotestencode(String str, String expected) {
		Assert.assertEquals(expected, MapserverQueryStringEncoder.encode(str));
		Assert.assertEquals(expected, MapserverQueryStringEncoder.encode(new StringBuilder(), str).toString());
	}

	@Test
	public void testEncode() {
		dotestencode("", "");
		dotestencode(" ", "");
		dotestencode("", "");
		dotestencode("", "");
		dotestencode("", "");
		dotestencode("", "");
		dotestencode("", "");
		dotestencode("", "");
		dotestencode("", "");
		dotestencode("", "");
		dotestencode("", "");
		dotestencode("!\"#$%&'()*+,-./:;<=>?@[\\]^_`{|}~", "");
		dotestencode("", "");
		dotestencode("", "");
	}

}
