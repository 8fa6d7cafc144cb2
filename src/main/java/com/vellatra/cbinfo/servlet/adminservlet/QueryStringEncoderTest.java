/*
 * Pins QueryStringEncoder's contract: encode joins name/value pairs with "&" and form-encodes the
 * values, and join concatenates two fragments with "&" only when both have content.
 */
package com.vellatra.cbinfo.servlet.adminservlet;

import org.junit.Assert;
import org.junit.Test;

public class QueryStringEncoderTest {

    private void dotestencode(String expected, AVP... params) {
        Assert.assertEquals(expected, QueryStringEncoder.encode(params));
    }

    @Test
    public void testEncode() {
        dotestencode("key=value", new AVP("key", "value"));
        // An empty value and a null value both give the bare key with no "=" sign.
        dotestencode("key", new AVP("key", ""));
        dotestencode("key", new AVP("key", null));
        dotestencode("key1=value1&key2=value2", new AVP("key1", "value1"), new AVP("key2", "value2"));
        // Reserved characters are percent-escaped, but a space becomes "+", so a literal "+" must
        // be escaped as %2B to stay distinct from a space.
        dotestencode("key=%3D", new AVP("key", "="));
        dotestencode("key=%25", new AVP("key", "%"));
        dotestencode("key=+", new AVP("key", " "));
        dotestencode("key=%2B", new AVP("key", "+"));
    }

    private void dotestjoin(String param1, String param2, String expected) {
        Assert.assertEquals(expected, QueryStringEncoder.join(param1,param2));
    }

    @Test
    public void testJoin() {
        // Null and empty inputs behave alike, and no separator appears unless both sides are
        // non-empty.
        dotestjoin("","", "");
        dotestjoin(null,"", "");
        dotestjoin("",null, "");
        dotestjoin(null,null, "");
        dotestjoin(null,"abc", "abc");
        dotestjoin("def",null, "def");
        dotestjoin("","abc",  "abc");
        dotestjoin("def","",  "def");
        dotestjoin("abc","def", "abc&def");
    }

}
