package com.vellatra.cbinfo.servlet.adminservlet;

import org.junit.Assert;
import org.junit.Test;

public class HtmlUtilsTest {

	private void dotesthtmlescape(String arg, String expected) {
		Assert.assertEquals(expected, HtmlUtils.htmlescape(arg));
	}

	@Test
	public void testHtmlescape1() {
		dotesthtmlescape("", "");
		dotesthtmlescape("abc", "abc");
		dotesthtmlescape("<", "&lt;");
		dotesthtmlescape("&", "&amp;");
		dotesthtmlescape(">", ">");
		dotesthtmlescape("<&>", "&lt;&amp;>");
		dotesthtmlescape("\"", "\"");
		dotesthtmlescape("'", "'");
		dotesthtmlescape("<abc", "&lt;abc");
		dotesthtmlescape("&abc", "&amp;abc");
		dotesthtmlescape(">abc", ">abc");
		dotesthtmlescape("abc<", "abc&lt;");
		dotesthtmlescape("abc&", "abc&amp;");
		dotesthtmlescape("abc>", "abc>");
		dotesthtmlescape("abc<def", "abc&lt;def");
		dotesthtmlescape("abc&def", "abc&amp;def");
		dotesthtmlescape("abc>def", "abc>def");
		dotesthtmlescape("abc<&>def", "abc&lt;&amp;>def");
	}

	private void dotestattrescape(String arg, String expected) {
		assert arg != null;
		assert expected != null;
		Assert.assertEquals(expected, HtmlUtils.attrescape(arg));

		// also try "append" version
		{
			StringBuilder sb = new StringBuilder();
			Assert.assertEquals(expected, HtmlUtils.attrescape(sb, arg).toString());
		}

		// also try internal _attrescape
		{
			StringBuilder sb = new StringBuilder();
			Assert.assertEquals(expected, HtmlUtils._attrescape(sb, arg).toString());
		}

	}

	@Test
	public void testAttrescape() {
		dotestattrescape("", "");
		dotestattrescape("abc", "abc");
		dotestattrescape("<&>", "&lt;&amp;>");
		dotestattrescape("\"", "&quot;");
		dotestattrescape("'", "&#39;");
		dotestattrescape("", "");
		dotestattrescape("abc", "abc");
		dotestattrescape("<&>", "&lt;&amp;>");
	}

	private void dotestjavascriptstringescapesingle(String arg, String expected) {
		assert arg != null;
		assert expected != null;
		Assert.assertEquals(expected, HtmlUtils.javascriptstringescapesingle(arg));
	}

	@Test
	public void testJavascriptstringescapesingle() {
		dotestjavascriptstringescapesingle("", "");
		dotestjavascriptstringescapesingle("abc", "abc");
		dotestjavascriptstringescapesingle("\\", "\\\\");
		dotestjavascriptstringescapesingle("\"", "\"");
		dotestjavascriptstringescapesingle("'", "\\'");
		dotestjavascriptstringescapesingle("\n", "\\n");
		dotestjavascriptstringescapesingle("\r", "\\r");
		dotestjavascriptstringescapesingle("\t", "\\t");
		dotestjavascriptstringescapesingle("\0", "\\u0000");
		dotestjavascriptstringescapesingle("\u001f", "\\u001f");
	}

	private void dotestjavascriptstringescapedouble(String arg, String expected) {
		assert arg != null;
		assert expected != null;
		Assert.assertEquals(expected, HtmlUtils.javascriptstringescapedouble(arg));
	}

	@Test
	public void testJavascriptstringescapedouble() {
		dotestjavascriptstringescapedouble("", "");
		dotestjavascriptstringescapedouble("abc", "abc");
		dotestjavascriptstringescapedouble("\\", "\\\\");
		dotestjavascriptstringescapedouble("\"", "\\\"");
		dotestjavascriptstringescapedouble("'", "'");
		dotestjavascriptstringescapedouble("\n", "\\n");
		dotestjavascriptstringescapedouble("\r", "\\r");
		dotestjavascriptstringescapedouble("\t", "\\t");
		dotestjavascriptstringescapedouble("\0", "\\u0000");
		dotestjavascriptstringescapedouble("\u001f", "\\u001f");
	}

	private void dotestStripHtmlTags(String arg, String expected) {
		assert arg != null;
		assert expected != null;
		// append version
		{
			StringBuilder sb = new StringBuilder();
			HtmlUtils.stripHtmlTags(sb, arg);
			Assert.assertEquals(expected, sb.toString());
		}
		// returning version
		{
			Assert.assertEquals(expected, HtmlUtils.stripHtmlTags(arg));
		}

	}

	@Test
	public void testStripHtmlTags() {
		dotestStripHtmlTags("", "");
		dotestStripHtmlTags("abc", "abc");
		dotestStripHtmlTags("<script>alert('')</script>", "alert('')");
		dotestStripHtmlTags("<!-- comment -->text<!-- another comment -->", "text");
		dotestStripHtmlTags("<a href=\">\">link</a>", "link");
		dotestStripHtmlTags("<a href='>'>link</a>", "link");
		dotestStripHtmlTags("<!-- comment with \" < > ' and & -->text", "text");

		// security-related cases
		dotestStripHtmlTags("<script>alert('Gotcha!');</script>", "alert('Gotcha!');");
		dotestStripHtmlTags("<!-- > <script>alert('Gotcha!');</script> -->", "");
		dotestStripHtmlTags("<div a=\">\" b='>' />", "");
		dotestStripHtmlTags("<div a=\"'\" b='\"' />", "");
		dotestStripHtmlTags("<!-- \" -->abc", "abc");
		dotestStripHtmlTags("<!-- > -->abc", "abc");
		dotestStripHtmlTags("<!-- ' -->abc", "abc");
		dotestStripHtmlTags("<!-- <a></a> -->abc", "abc");

		dotestStripHtmlTags("The <b>time</b> has come to <i>talk</i> of many things",
				"The time has come to talk of many things");

		// incomplete html tags
		dotestStripHtmlTags("<", "");
		dotestStripHtmlTags("<!--", "");
		dotestStripHtmlTags("<!-- -", "");
		dotestStripHtmlTags("<!-- --", "");
		dotestStripHtmlTags("<!-- ->", "");
		dotestStripHtmlTags("<a href=\"", "");
		dotestStripHtmlTags("<a href='", "");
	}
}
