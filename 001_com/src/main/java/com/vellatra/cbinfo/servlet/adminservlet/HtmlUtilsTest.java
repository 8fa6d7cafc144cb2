/*
 * Unit tests that pin down the exact output of five HtmlUtils escaping methods for fixed inputs.
 * Each test method goes through a private helper that calls one method and asserts equality, so a
 * failure reports the expected and the actual text. Together the cases fix which characters each
 * method encodes, when xmlescape switches from entities to a CDATA section, and how CDATA output
 * splits a "]]>" sequence so it cannot close the section early.
 */
package com.vellatra.cbinfo.servlet.adminservlet;

import org.junit.Assert;
import org.junit.Test;

public class HtmlUtilsTest
{
   private void dotesthtmlescape(String str, String expected)
   {
      Assert.assertEquals(expected, HtmlUtils.htmlescape(str));
   }

   
   @Test
   public void testHtmlescape1()
   {
      dotesthtmlescape("",          "");
      dotesthtmlescape("abc",       "abc");
      
      dotesthtmlescape("<",         "&lt;");
      dotesthtmlescape("&",         "&amp;");
      dotesthtmlescape(">",         "&gt;");
      dotesthtmlescape("<&>",       "&lt;&amp;&gt;");
      
      // htmlescape leaves double and single quotes as they are, so its output is only checked here
      // for element text; attrescape has the quote cases.
      dotesthtmlescape("\"",        "\"");
      dotesthtmlescape("\'",        "\'");

      dotesthtmlescape("<abc",      "&lt;abc");
      dotesthtmlescape("&abc",      "&amp;abc");
      dotesthtmlescape(">abc",      "&gt;abc");

      dotesthtmlescape("abc<",      "abc&lt;");
      dotesthtmlescape("abc&",      "abc&amp;");
      dotesthtmlescape("abc>",      "abc&gt;");
      
      dotesthtmlescape("abc<def",      "abc&lt;def");
      dotesthtmlescape("abc&def",      "abc&amp;def");
      dotesthtmlescape("abc>def",      "abc&gt;def");
      
      dotesthtmlescape("abc<&>def",    "abc&lt;&amp;&gt;def");
   }

   
   private void dotestxmlescape(String str, String expected)
   {
      Assert.assertEquals(expected, HtmlUtils.xmlescape(str));
   }

   
   @Test
   public void testXmlescape()
   {
      dotestxmlescape("",          "");
      dotestxmlescape("abc",       "abc");
      
      dotestxmlescape("<",         "&lt;");
      dotestxmlescape("&",         "&amp;");
      dotestxmlescape(">",         "&gt;");
      dotestxmlescape("<&>",       "&lt;&amp;&gt;");
      
      dotestxmlescape("\"",        "\"");
      dotestxmlescape("\'",        "\'");

      // Up to four escapable characters stay entity-encoded; the cases below expect five to make
      // xmlescape wrap the whole input in one CDATA section instead, e.g. "&&&&&" becomes
      // "<![CDATA[&&&&&]]>".
      dotestxmlescape("&&&",        "&amp;&amp;&amp;");
      dotestxmlescape("&&&&",       "&amp;&amp;&amp;&amp;");
      dotestxmlescape("&&&&&",      "<![CDATA[&&&&&]]>");
      dotestxmlescape("<<<<",        "&lt;&lt;&lt;&lt;");
      dotestxmlescape("<<<<<",       "<![CDATA[<<<<<]]>");
   }

   
   private void dotestcdataescape(String str, String expected)
   {
      Assert.assertEquals(expected, HtmlUtils.cdataescape(str));
   }

   
   @Test
   public void testCdataescape()
   {
      dotestcdataescape("",          "");
      dotestcdataescape("abc",       "abc");
      // cdataescape returns input without '&' or '<' unchanged, so this '>' and the bare "]]>"
      // below are not wrapped.
      dotestcdataescape(">",         ">");
      dotestcdataescape("<&>",       "<![CDATA[<&>]]>");
      // A "]]>" inside the data is split: the section is closed after "]]" and a new one is opened
      // for ">", so the output holds "]]]]><![CDATA[>" and never an early terminator.
      dotestcdataescape("<![CDATA[abc]]>",
                        "<![CDATA[<![CDATA[abc]]]]><![CDATA[>]]>");

      dotestcdataescape("]]>",       "]]>");
      
      // These should be encoded
      dotestcdataescape("&]]>",         "<![CDATA[&]]]]><![CDATA[>]]>");
      dotestcdataescape("&abc]]>",      "<![CDATA[&abc]]]]><![CDATA[>]]>");

      dotestcdataescape("]]>abc&",      "<![CDATA[]]]]><![CDATA[>abc&]]>");
      dotestcdataescape("&abc]]>def",   "<![CDATA[&abc]]]]><![CDATA[>def]]>");
      // Each "]]>" is split on its own, so two in a row give two split points and three CDATA
      // sections.
      dotestcdataescape("]]>]]>&",      "<![CDATA[]]]]><![CDATA[>]]]]><![CDATA[>&]]>");
      dotestcdataescape("]]>abc&]]>",   "<![CDATA[]]]]><![CDATA[>abc&]]]]><![CDATA[>]]>");
      dotestcdataescape("&abc]]>def]]>ghi",   "<![CDATA[&abc]]]]><![CDATA[>def]]]]><![CDATA[>ghi]]>");
   }

   
   private void dotestcdataencode(String str, String expected)
   {
      Assert.assertEquals(expected, HtmlUtils.cdataencode(str));
   }

   
   @Test
   public void testCdataencode()
   {
      // Unlike cdataescape, cdataencode wraps every input, so even the empty string gives an empty
      // CDATA section.
      dotestcdataencode("",          "<![CDATA[]]>");
      dotestcdataencode("abc",       "<![CDATA[abc]]>");
      dotestcdataencode(">",         "<![CDATA[>]]>");
      dotestcdataencode("<&>",       "<![CDATA[<&>]]>");
      dotestcdataencode("<![CDATA[abc]]>",
                        "<![CDATA[<![CDATA[abc]]]]><![CDATA[>]]>");

      // These should be encoded
      dotestcdataencode("]]>",       "<![CDATA[]]]]><![CDATA[>]]>");
      
      dotestcdataencode("]]>",       "<![CDATA[]]]]><![CDATA[>]]>");
      dotestcdataencode("abc]]>",    "<![CDATA[abc]]]]><![CDATA[>]]>");
      dotestcdataencode("]]>abc",    "<![CDATA[]]]]><![CDATA[>abc]]>");
      dotestcdataencode("abc]]>def", "<![CDATA[abc]]]]><![CDATA[>def]]>");
      dotestcdataencode("]]>]]>",    "<![CDATA[]]]]><![CDATA[>]]]]><![CDATA[>]]>");
      dotestcdataencode("]]>abc]]>", "<![CDATA[]]]]><![CDATA[>abc]]]]><![CDATA[>]]>");
      dotestcdataencode("abc]]>def]]>ghi", "<![CDATA[abc]]]]><![CDATA[>def]]]]><![CDATA[>ghi]]>");
   }

   
   private void dotestattrescape(String str, String expected)
   {
      // These Java asserts only run when assertions are enabled; the assertEquals below runs
      // either way.
      assert str != null;
      assert expected != null;
      Assert.assertEquals(expected, HtmlUtils.attrescape(str));
   }

   
   @Test
   public void testAttrescape()
   {
      dotestattrescape("",    "");
      dotestattrescape("abc", "abc");
      
      // attrescape encodes '&' and the double quote but leaves '<', '>' and the single quote
      // alone.
      dotestattrescape("<&>", "<&amp;>");
      dotestattrescape("\"",  "&quot;");
      dotestattrescape("\'",  "'");
   }

   
}
