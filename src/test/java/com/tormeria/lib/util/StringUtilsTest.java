/*
 * Checks SQL lowercasing, repair of double-encoded UTF-8, in-place replacement and time interval
 * texts.
 */
package com.tormeria.lib.util;

import org.junit.Assert;
import org.junit.Test;

/**
 * Rules the mapfile and connection string code rests on.
 */
public class StringUtilsTest {

	@Test
	public void sqlLowercaseKeepsQuotedText() {
		Assert.assertEquals("public.roads", StringUtils.sqlLowercase("Public.Roads"));
		// Unquoted words are lowercased, while double-quoted identifiers and single-quoted
		// literals, including a doubled quote inside one, keep their case.
		Assert.assertEquals("\"MyTable\".name = 'Fanø' and x = 'it''s A'",
				StringUtils.sqlLowercase("\"MyTable\".NAME = 'Fanø' AND X = 'it''s A'"));
	}

	@Test
	public void latin1DoubleEncoding() {
		Assert.assertEquals("flÃ¸de", StringUtils.encodeUTF8AsLatin1("fløde"));
		Assert.assertEquals("fløde", StringUtils.decodeUTF8AsLatin1("flÃ¸de"));
		// Text that is no double encoding stays as it is.
		Assert.assertEquals("fløde", StringUtils.decodeUTF8AsLatin1("fløde"));
	}

	@Test
	public void replaceInBuilder() {
		StringBuilder sb = new StringBuilder("a&&b&&&c");
		// replace changes the builder in place and returns it. Matches are taken left to right
		// without overlap, and replaced text is not searched again, so xax becomes xaax rather
		// than looping.
		Assert.assertSame(sb, StringUtils.replace(sb, "&&", "&"));
		Assert.assertEquals("a&b&&c", sb.toString());
		Assert.assertEquals("xaax", StringUtils.replace(new StringBuilder("xax"), "a", "aa").toString());
	}

	@Test
	public void timeInterval() {
		Assert.assertEquals("1 minute 30 seconds", TimeInterval.timeIntervalStringSeconds(90500));
		// 86401005 ms is 86400000 (one day) plus 1000 plus 5; units that come to zero are left
		// out.
		Assert.assertEquals("1 day 1 second 5 ms", TimeInterval.timeIntervalStringMillis(86401005));
		Assert.assertEquals("0 seconds", TimeInterval.timeIntervalStringSeconds(400));
	}
}
