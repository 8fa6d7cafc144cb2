/*
 * Table-driven JUnit checks for the XmlUtils escaping and CDATA helpers. Each private helper feeds
 * one input through one or more entry points and compares the result with one expected string.
 * This also checks that the String and StringBuilder overloads agree. The tests need no shared
 * state or call order.
 */
package com.vellatra.cbinfo.servlet.adminservlet;

import org.junit.Assert;
import org.junit.Test;

/**
 * Tests for {@link XmlUtils}.
 */
public class XmlUtilsTest {

	/**
	 * Only the String overload is checked here, so its shortcut of returning the input unchanged
	 * when it has no < or & is covered by the plain cases.
	 */
	private void dotestxmlescape(String input, String expected){
		Assert.assertEquals(expected,XmlUtils.xmlescape(input));
	}
	
	@Test
	public void testXmlescape() {
		dotestxmlescape("","");
		dotestxmlescape("abc","abc");
		dotestxmlescape("<","&lt;");
		dotestxmlescape("&","&amp;");
		dotestxmlescape(">",">");
		// Only < and & are replaced; > and both quote characters pass through, as the next two
		// cases also show.
		dotestxmlescape("<&>","&lt;&amp;>");
		dotestxmlescape("\"","\"");
		dotestxmlescape("'","'");
		dotestxmlescape("&&&","&amp;&amp;&amp;");
		dotestxmlescape("&&&&","&amp;&amp;&amp;&amp;");
		dotestxmlescape("<<<<","&lt;&lt;&lt;&lt;");
	}


	
	/**
	 * Both overloads must give the same text, so plain input with no <, & or ]]> comes back
	 * unwrapped from each.
	 */
	private void dotestcdataencode(String input,String expected){
		Assert.assertEquals(expected,XmlUtils.cdataencode(input));
		Assert.assertEquals(expected,XmlUtils.cdataencode(new StringBuilder(), input).toString());
	}
	
	@Test
	public void testCdataescape() {
		dotestcdataencode("","");
		dotestcdataencode("abc","abc");
		dotestcdataencode(">",">"); // not needed to espace
		dotestcdataencode("<&>","<![CDATA[<&>]]>");
		// Each ]]> is split: text up to and including ]] is kept, ]]> closes the section, and a
		// new section opens with the >, so abc]]> ends as abc]]]]><![CDATA[>]]>.
		dotestcdataencode("<![CDATA[abc]]>","<![CDATA[<![CDATA[abc]]]]><![CDATA[>]]>");
		dotestcdataencode("]]>","<![CDATA[]]]]><![CDATA[>]]>");
		dotestcdataencode("&]]>","<![CDATA[&]]]]><![CDATA[>]]>");
		dotestcdataencode("&abc]]>","<![CDATA[&abc]]]]><![CDATA[>]]>"); 
		dotestcdataencode("]]>abc&","<![CDATA[]]]]><![CDATA[>abc&]]>");
		dotestcdataencode("&abc]]>def","<![CDATA[&abc]]]]><![CDATA[>def]]>");
		dotestcdataencode("]]>]]>&","<![CDATA[]]]]><![CDATA[>]]]]><![CDATA[>&]]>");
		dotestcdataencode("]]>abc&]]>","<![CDATA[]]]]><![CDATA[>abc&]]]]><![CDATA[>]]>");
		dotestcdataencode("&abc]]>def]]>ghi","<![CDATA[&abc]]]]><![CDATA[>def]]]]><![CDATA[>ghi]]>");
	}
	
	
	/**
	 * The underscore method skips the plain-text shortcut and always wraps, which is why an empty
	 * or plain input still gets CDATA markers below.
	 */
	private void dotest_cdataencode(String input,String expected){
		Assert.assertEquals(expected,XmlUtils._cdataencode(new StringBuilder(), input).toString());
	}
	
	@Test
	public void testCdataencode() {
		dotest_cdataencode("","<![CDATA[]]>");
		dotest_cdataencode("abc","<![CDATA[abc]]>");
		dotest_cdataencode(">","<![CDATA[>]]>"); 
		dotest_cdataencode("<&>","<![CDATA[<&>]]>");
		dotest_cdataencode("<![CDATA[abc]]>","<![CDATA[<![CDATA[abc]]]]><![CDATA[>]]>");
		dotest_cdataencode("]]>","<![CDATA[]]]]><![CDATA[>]]>");
		dotest_cdataencode("]]>","<![CDATA[]]]]><![CDATA[>]]>");
		
		// corner cases, not part of API, but can happen
		// bad unbalanced ]]>
		dotest_cdataencode("abc]]>","<![CDATA[abc]]]]><![CDATA[>]]>"); 
		dotest_cdataencode("]]>abc","<![CDATA[]]]]><![CDATA[>abc]]>");
		dotest_cdataencode("abc]]>def","<![CDATA[abc]]]]><![CDATA[>def]]>");
		dotest_cdataencode("]]>]]>","<![CDATA[]]]]><![CDATA[>]]]]><![CDATA[>]]>");
		dotest_cdataencode("]]>abc]]>","<![CDATA[]]]]><![CDATA[>abc]]]]><![CDATA[>]]>");
		dotest_cdataencode("abc]]>def]]>ghi","<![CDATA[abc]]]]><![CDATA[>def]]]]><![CDATA[>ghi]]>");
	}

	
	/**
	 * The underscore variant has no count step, so passing plain input through it checks that it
	 * copies characters one by one.
	 */
	private void dotestattrescape(String input, String expected){
		assert input != null;
		assert expected != null;
		Assert.assertEquals(expected,XmlUtils.attrescape(input));
		Assert.assertEquals(expected,XmlUtils.attrescape(new StringBuilder(), input).toString());
		Assert.assertEquals(expected,XmlUtils._attrescape(new StringBuilder(),input).toString());
	}
	
	@Test
	public void testAttrescape() {
		dotestattrescape("","");
		dotestattrescape("abc","abc");
		dotestattrescape("<&>","&lt;&amp;>"); 
		dotestattrescape("'","&apos;");
		dotestattrescape("\"","&quot;");
		// All printable ASCII punctuation plus non-ASCII characters: only the quote, apostrophe, <
		// and & change.
		dotestattrescape("!\"#$%&'()*+,-./:;<=>?@[\\]^_`{|}~\u00c6\u00c5\u00d8\u00e6\u00f8\u00e5", 
				         "!&quot;#$%&amp;&apos;()*+,-./:;&lt;=>?@[\\]^_`{|}~\u00c6\u00c5\u00d8\u00e6\u00f8\u00e5");
	}

}
