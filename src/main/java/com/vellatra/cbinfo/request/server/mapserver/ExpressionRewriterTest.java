package com.vellatra.cbinfo.request.server.mapserver;

import com.vellatra.cbinfo.global.CBInfoParam;

import org.junit.Assert;
import org.junit.Test;

//
// JUnit tests for ExpressionRewriter
//
public class ExpressionRewriterTest
{
    private void dotestRewriteExpression(String str, String expected, int major) throws Exception
    {
        assert str != null;
        assert expected != null;

        // Exercises only the =~ step. Slash regexes without =~, and quoted strings, pass through
        // untouched here.
        Assert.assertEquals(expected, ExpressionRewriter.rewriteMapserver5Expression(str, major));
    }

    @Test
    public void testRewriteExpression() throws Exception
    {
        dotestRewriteExpression("", "", 6);
        dotestRewriteExpression("a = b", "a = b", 6);
        dotestRewriteExpression("[a] =~ /RE/", "[a] ~ \"RE\"", 6);
        dotestRewriteExpression("[a] =~ /RE/ || [b] =~ /ER/", "[a] ~ \"RE\" || [b] ~ \"ER\"", 6);

        // The regex body is copied verbatim between the new quotes, including the ^ anchor and
        // non-ASCII text.
        dotestRewriteExpression("'[insttype]' =~ /^Børnehaven/", "'[insttype]' ~ \"^Børnehaven\"", 6);

        // Empty
        dotestRewriteExpression("", "", 6);

        // Simple quoted strings are left unchanged

        dotestRewriteExpression("\"abc\"", "\"abc\"", 6);

        // Regex strings containing single or double-quotes are left unchanged

        dotestRewriteExpression("/^abc\"def$/", "/^abc\"def$/", 6);
        // Without =~, this step leaves bare slash regexes alone, whatever quotes they contain.
        dotestRewriteExpression("/^abc'def$/", "/^abc'def$/", 6);

        // 1-length strings

        dotestRewriteExpression("\"/\"", "\"/\"", 6);

        // Should NOT rewrite "."

        dotestRewriteExpression("/^Hvidovre.$/", "/^Hvidovre.$/", 6);

        // Logical expressions without '=~' stay as they are

        dotestRewriteExpression("([person] gt 0)", "([person] gt 0)", 6);
        dotestRewriteExpression("([person] = 0)", "([person] = 0)", 6);

        // Quoted strings with slashes stay as they are

        dotestRewriteExpression("'beach/resort'", "'beach/resort'", 5);
        // Below 6 this step returns every expression unchanged.
        dotestRewriteExpression("'beach/resort'", "'beach/resort'", 6);

        dotestRewriteExpression("( '[uklasse]' = 'U33')", "( '[uklasse]' = 'U33')", 6);
    }

    private void dotestEncodeListExpression(String str, String expected) // encodeListExpression
    {
        assert str != null;
        assert expected != null;

        Assert.assertEquals(expected, ExpressionRewriter.encodeListExpression(str));
    }

    @Test
    public void testEncodeListExpression() // encodeListExpression
    {
        // Empty set

        dotestEncodeListExpression("{}", "{}");

        // 1 element/ASCII elements

        dotestEncodeListExpression("{abc}", "{abc}");
        dotestEncodeListExpression("{abc,def}", "{abc,def}");
        dotestEncodeListExpression("{abc,def,ghi}", "{abc,def,ghi}");

        // 1 element/Non-ASCII elements

        dotestEncodeListExpression("{fløde}", "{fløde,flÃ¸de}");

        // Mixed input

        dotestEncodeListExpression("{abc,fløde}", "{abc,fløde,flÃ¸de}");
        // Each re-encoded variant directly follows its own element, so element order is preserved.
        dotestEncodeListExpression("{fløde,def}", "{fløde,flÃ¸de,def}");
    }

    private void dotestFixNonAsciiClassification(String str, String expected)
    {
        dotestFixNonAsciiClassification(str, expected, 6);
    }

    private void dotestFixNonAsciiClassification(String str, String expected, int major)
    {
        assert str != null;
        assert expected != null;

        Assert.assertEquals(expected, ExpressionRewriter.fixNonLatinClassification(str, major));
    }

    @Test
    public void testFixNonLatinClassification() // fixNonLatinClassification
    {
        // Empty expression

        dotestFixNonAsciiClassification("", "");

        // Should be left unchanged

        dotestFixNonAsciiClassification("'abc'", "'abc'");

        // Rewrite 1 character

        dotestFixNonAsciiClassification("'fløde'", "/(^fløde$)|(^flÃ¸de$)/", 5);
        // The version decides between list form and anchored-regex form for quoted strings.
        dotestFixNonAsciiClassification("'fløde'", "{fløde,flÃ¸de}", 6);

        // Double-quoted strings

        dotestFixNonAsciiClassification("\"abc\"", "\"abc\"");
        dotestFixNonAsciiClassification("\"fløde\"", "/(^fløde$)|(^flÃ¸de$)/", 5);
        dotestFixNonAsciiClassification("\"fløde\"", "{fløde,flÃ¸de}", 6);

        // Regular expressions

        dotestFixNonAsciiClassification("/^fløde$/", "/(^fløde$)|(^flÃ¸de$)/", 5);
        // Slash regexes keep the regex form in both versions; the list form is used only for
        // quoted strings.
        dotestFixNonAsciiClassification("/^fløde$/", "/(^fløde$)|(^flÃ¸de$)/", 6);

        // Parenthesized expressions are wrapped in OR

        dotestFixNonAsciiClassification("(a = 'fløde')", "(((a = 'fløde')) OR ((a = 'flÃ¸de')))");

        // Characters outside Latin-1 are re-encoded directly

        dotestFixNonAsciiClassification("[a] = 'Ā'", "[a] = 'Ä\u0080'");
    }

    private void dotestEscapeRegexSpecials(String str, String expected) // escapeRegexSpecials
    {
        assert str != null;
        assert expected != null;

        Assert.assertEquals(expected, ExpressionRewriter.escapeRegexSpecials(str));
    }

    /**
     * Only the empty string is checked here; it comes back unchanged.
     */
    @Test
    public void testEscapeRegexSpecials() // escapeRegexSpecials
    {
        // Empty string

        dotestEscapeRegexSpecials("", "");
    }

    private void dotestRewrite(String str, String expected, int major) throws Exception // rewrite
    {
        assert str != null;
        assert expected != null;

        Assert.assertEquals(expected, ExpressionRewriter.rewrite(str, major));
    }

    @Test
    public void testRewrite() throws Exception // rewrite
    {
        // Enables lowercasing for the field-name cases below. The non-ASCII cases also need
        // cbinfo.mapserver.classification.charset.dualencoding to be true, which this test does
        // not set.
        CBInfoParam.setStringValue("cbinfo.mapserver.expression.field.lowercase", "true");

        dotestRewrite("", "", 6);
        dotestRewrite("(a = b)", "(a = b)", 6);
        dotestRewrite("([a] =~ /RE/)", "([a] ~ \"RE\")", 6);
        dotestRewrite("([a] =~ /RE/ || [b] =~ /ER/)", "([a] ~ \"RE\" || [b] ~ \"ER\")", 6);

        // Empty

        dotestRewrite("", "", 6);

        // Simple quoted strings as straight comparisons

        dotestRewrite("\"abc\"", "\"abc\"", 6);

        // Anchored REs become quoted strings
        dotestRewrite("/^abc\"def$/", "\"abc\\\"def\"", 6);
        // A single quote needs no escaping inside double quotes.
        dotestRewrite("/^abc'def$/", "\"abc'def\"", 6);

        // 1-length strings

        dotestRewrite("\"/\"", "\"/\"", 6);

        // A slash is not a regex special, so an anchored slash becomes a plain quoted string.
        dotestRewrite("/^/$/", "\"/\"", 6);
        dotestRewrite("/^abc$/", "\"abc\"", 6);
        // The source is /^\\$/. The escaped backslash unescapes to one backslash, which is escaped
        // again in the quoted form.
        dotestRewrite("/^\\\\$/", "\"\\\\\"", 6);
        dotestRewrite("/^abc$/", "\"abc\"", 6);
        // The source is /^\$/. The $ still counts as the anchor and the lone backslash survives
        // unescaping, so the result matches the case above.
        dotestRewrite("/^\\$/", "\"\\\\\"", 6);

        // Should NOT rewrite "." (unescaped RE wildcard)

        dotestRewrite("/^Hvidovre.$/", "/^Hvidovre.$/", 6);

        // Escaped "." is unescaped so we get "Hvidovre." and NOT "Hvidovre\."

        dotestRewrite("/^Hvidovre\\.$/", "\"Hvidovre.\"", 6);

        // Logical expressions without '=~' stay as they are

        dotestRewrite("([person] gt 0)", "([person] gt 0)", 6);
        dotestRewrite("([person] = 0)", "([person] = 0)", 6);

        // Quoted strings with slashes stay as they are

        dotestRewrite("'beach/resort'", "'beach/resort'", 5);
        dotestRewrite("'beach/resort'", "'beach/resort'", 6);

        // REs with forward slashes require recoding of forward slashes

        dotestRewrite("/^beach/resort/", "/^beach[.-0]resort/", 5);
        // The pattern is not anchored at the end, so it stays a regex in both versions, with the
        // slash recoded.
        dotestRewrite("/^beach/resort/", "/^beach[.-0]resort/", 6);

        // Whitespace inside the parentheses is preserved.
        dotestRewrite("( '[uklasse]' = 'U33')", "( '[uklasse]' = 'U33')", 6);

        // Field names are lowercased

        dotestRewrite("([Person] = 0)", "([person] = 0)", 6);
        // Every bracketed field reference is lowercased, not only the first.
        dotestRewrite("([PERSON] = 0 OR [Uklasse] = 5)", "([person] = 0 OR [uklasse] = 5)", 6);

        // Some expressions have field names embedded in the interior of quotes

        dotestRewrite("('[PERSON]' = 'privat')", "('[person]' = 'privat')", 6);

        // Non-ASCII strings get both encodings

        dotestRewrite("/^Strandområde/badeanlæg$/", "/(^Strandområde[.-0]badeanlæg$)|(^StrandomrÃ¥de[.-0]badeanlÃ¦g$)/", 5);
        // In 5, quoted non-ASCII strings become anchored regexes with the slash recoded.
        dotestRewrite("'Strandområde/badeanlæg'", "/(^Strandområde[.-0]badeanlæg$)|(^StrandomrÃ¥de[.-0]badeanlÃ¦g$)/", 5);
        dotestRewrite("\"Strandområde/badeanlæg\"", "/(^Strandområde[.-0]badeanlæg$)|(^StrandomrÃ¥de[.-0]badeanlÃ¦g$)/", 5);
        // In 6 the slash survives in list form, which only has to avoid ',' and '}'.
        dotestRewrite("/^Strandområde/badeanlæg$/", "{Strandområde/badeanlæg,StrandomrÃ¥de/badeanlÃ¦g}", 6);
        dotestRewrite("'Strandområde/badeanlæg'", "{Strandområde/badeanlæg,StrandomrÃ¥de/badeanlÃ¦g}", 6);
        dotestRewrite("\"Strandområde/badeanlæg\"", "{Strandområde/badeanlæg,StrandomrÃ¥de/badeanlÃ¦g}", 6);

        // RE/quoted strings

        dotestRewrite("/^fløde$/", "/(^fløde$)|(^flÃ¸de$)/", 5);
        dotestRewrite("/^fløde$/", "{fløde,flÃ¸de}", 6);

        // Quote escaping

        dotestRewrite("/^abc'def$/", "\"abc'def\"", 5);
        dotestRewrite("/^abc'def$/", "\"abc'def\"", 6);

        // A string containing a double-quote is single-quoted in MapServer 5

        dotestRewrite("/^abc\"def$/", "'abc\"def'", 5);

        // MapServer 6 uses double-quotes with escaping

        dotestRewrite("/^abc\"def$/", "\"abc\\\"def\"", 6);

        // Strings containing both quote types stay regular expressions in MapServer 5

        dotestRewrite("/^abc\"def'ghi$/", "/^abc\"def'ghi$/", 5);
        // In 6 the string is double-quoted with the double quote escaped.
        dotestRewrite("/^abc\"def'ghi$/", "\"abc\\\"def'ghi\"", 6);
    }
}
