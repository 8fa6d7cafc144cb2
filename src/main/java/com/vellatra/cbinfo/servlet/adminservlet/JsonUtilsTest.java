package com.vellatra.cbinfo.servlet.adminservlet;

import org.junit.Assert;
import org.junit.Test;

public class JsonUtilsTest {

	private void dotestjsonstringescape(String arg, String expected) {
		assert arg != null;
		assert expected != null;
		Assert.assertEquals(expected, JsonUtils.jsonstringescape(arg));
	}

	@Test
	public void testJsonstringescape() {
		dotestjsonstringescape("", "");
		dotestjsonstringescape("abc", "abc");
		dotestjsonstringescape("\\", "\\\\");
		dotestjsonstringescape("\"", "\\\"");
		dotestjsonstringescape("'", "'");
		dotestjsonstringescape("/", "/");
		dotestjsonstringescape("\n", "\\n");
		dotestjsonstringescape("\r", "\\r");
		dotestjsonstringescape("\t", "\\t");
		dotestjsonstringescape("\0", "\\u0000");
		dotestjsonstringescape("\u001f", "\\u001f");
		dotestjsonstringescape("\u007f", "\u007f");
		dotestjsonstringescape("\0\\\"\n\r\t", "\\u0000\\\\\\\"\\n\\r\\t");
	}

}
