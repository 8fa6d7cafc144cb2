/*
 * Unit tests for StringUtil's boolean-word parsing, filename mapping and LOGENTRY escaping, plus
 * one library word search. Each test method feeds several inputs through a private helper that
 * asserts one expected result per input. The escape and unescape helpers call three entry points
 * on the same input (the String form, the appending StringBuilder form, and the underscore form
 * that skips the shortcut) and require all three to agree.
 */
package com.vellatra.jdaf.global;

import com.tormeria.lib.util.StringUtils;

import org.junit.Assert;
import org.junit.Test;

public class StringUtilTest {

    /**
     * trueOrFalse trims and lowercases before comparing, so the expected value is 1 for a true
     * word, 0 for a false word and -1 for anything else, including null.
     */
    private void dotestTrueOrFalse(String str, int expected)
    {
	Assert.assertEquals(expected, StringUtil.trueOrFalse(str));
    }

    @Test
    public void testTrueOrFalse ()
    {
	/* Not booleans or empty */
	dotestTrueOrFalse(null, -1);
	// An empty string matches neither word list, so it gives -1 rather than a default.
	dotestTrueOrFalse("", -1);
	/* True */
	dotestTrueOrFalse("true", 1);
	dotestTrueOrFalse("yes", 1);
	dotestTrueOrFalse("ja", 1);
	dotestTrueOrFalse("1", 1);
	dotestTrueOrFalse("on", 1);
	/* True with spaces and upper/lower mix */
	dotestTrueOrFalse(" TruE ", 1);
	dotestTrueOrFalse(" YES ", 1);
	// trim() also strips the tab, so "oN \t" becomes "on" and gives 1.
	dotestTrueOrFalse("oN \t", 1);
	/* False */
	dotestTrueOrFalse("false", 0);
	dotestTrueOrFalse("no", 0);
	dotestTrueOrFalse("nej", 0);
	dotestTrueOrFalse("off", 0);
	dotestTrueOrFalse("0", 0);
	/* False with spaces and upper/lower mix */
	dotestTrueOrFalse(" falSe ", 0);
	dotestTrueOrFalse(" nO ", 0);
	dotestTrueOrFalse(" nEj ", 0);
	dotestTrueOrFalse("  0  ", 0);
	/* No OK Booleans */
	dotestTrueOrFalse("        ", -1);
	dotestTrueOrFalse(" truth", -1);
	dotestTrueOrFalse(" flase ", -1);
	dotestTrueOrFalse(" truish ", -1);
	dotestTrueOrFalse(" none", -1);
	dotestTrueOrFalse(" nja ", -1);
	dotestTrueOrFalse(" 2 ", -1);
    }

    private void dotestBooleanValue(String str, boolean expected)
    {
	// The booleans are boxed so the Object overload of assertEquals is used; booleanValue tries
	// isTrue first, then isFalse.
	Assert.assertEquals(Boolean.valueOf(expected), Boolean.valueOf(StringUtil.booleanValue(str)));
    }
    @Test
    public void testBooleanValue()
    {
	/* True */
	dotestBooleanValue("true", true);
	dotestBooleanValue("yes", true);
	dotestBooleanValue("ja", true);
	dotestBooleanValue("1", true);
	dotestBooleanValue("on", true);
	/* True with spaces and upper/lower mix */
	dotestBooleanValue(" TruE ", true);
	dotestBooleanValue(" YES ", true);
	dotestBooleanValue("oN \t", true);
	/* False */
	dotestBooleanValue("false", false);
	dotestBooleanValue("no", false);
	dotestBooleanValue("nej", false);
	dotestBooleanValue("off", false);
	dotestBooleanValue("0", false);
	/* False with spaces and upper/lower mix */
	dotestBooleanValue(" falSe ", false);
	dotestBooleanValue(" nO ", false);
	dotestBooleanValue(" nEj ", false);
	dotestBooleanValue("  0  ", false);
    }

    /**
     * The test passes once any call throws IllegalArgumentException; booleanValue(null) throws on
     * the first line.
     */
    @Test(expected = IllegalArgumentException.class)
    public void testBooleanValueExc()
    {
	/* No OK Booleans */
	dotestBooleanValue(null, true);
	dotestBooleanValue("", true);
	dotestBooleanValue("        ", true);
	dotestBooleanValue(" truth", true);
	dotestBooleanValue(" flase ", true);
	dotestBooleanValue(" truish ", true);
	dotestBooleanValue(" none", true);
	dotestBooleanValue(" nja ", true);
	dotestBooleanValue(" 2 ", true);
    }

    private void dotestBooleanValueDefault(String str, boolean deflt, boolean expected)
    {
	// The two-argument booleanValue returns deflt for null or blank input before testing any word,
	// and throws for a non-blank unknown word.
	Assert.assertEquals(Boolean.valueOf(expected), Boolean.valueOf(StringUtil.booleanValue(str, deflt)));
    }

    @Test
    public void testBooleanValueDefault()
    {
	/* Empty default values */
	dotestBooleanValueDefault(null, true, true);
	dotestBooleanValueDefault(null, false, false);
	dotestBooleanValueDefault("",  true, true);
	dotestBooleanValueDefault("",  false, false);
	// "  " has zero length after trim, so the default is returned whatever it is.
	dotestBooleanValueDefault("  ",  true, true);
	dotestBooleanValueDefault("   ",  false, false);
	/* Real data */
	dotestBooleanValueDefault("yes",  true, true);
	dotestBooleanValueDefault("yes",  false, true);
	dotestBooleanValueDefault("no",  false, false);
	dotestBooleanValueDefault("no",  true, false);
    }

    @Test(expected = IllegalArgumentException.class)
    public void testBooleanValueDefaultExc()
    {
	/* No OK Booleans */
	dotestBooleanValueDefault(" truth", true, true);
	dotestBooleanValueDefault(" flase ", true, true);
	dotestBooleanValueDefault(" truish ", true, true);
	dotestBooleanValueDefault(" none", true, true);
	dotestBooleanValueDefault(" nja ", true, true);
	dotestBooleanValueDefault(" 2 ", true, true);
    }

    private void dotestIndexOfWordIgnoreCase(String str, String word, int start, int expected)
    {
	assert str != null;
	// The expectations treat "name=" joined to "database" as no match, and "name=" after ';' as a
	// match at index 9.
	Assert.assertEquals(expected, StringUtils.indexOfWordIgnoreCase(str, word, start));
    }

    @Test
    public void testIndexOfWordIgnoreCase()
    {
	dotestIndexOfWordIgnoreCase("abc", "def", 0, -1);
	dotestIndexOfWordIgnoreCase("abc", "abc", 0, 0);
	dotestIndexOfWordIgnoreCase("databasename=xyzzy", "name=", 0, -1);
	dotestIndexOfWordIgnoreCase("database;name=xyzzy", "name=", 0, 9);
	// FIXME: Test some "real" cases
    }

    private void dotestMapFilename(String str, String expected)
    {
	assert str != null;
	Assert.assertEquals(expected, StringUtil.mapFilename(str));
    }

    @Test
    public void testMapFilename()
    {
	/* Empty */
	dotestMapFilename("", "");
	dotestMapFilename("abc", "abc");
	dotestMapFilename("123", "123");
	/* Danish characters */
	dotestMapFilename("blåbærgrødsfilé", "blaabaergroedsfile");
	dotestMapFilename("BLÅBÆRGRØDSFILÉ", "BLAABAERGROEDSFILE");
	/* Replaced characters */
	dotestMapFilename(" _%[]()#", "________"); // one for each character
	/* Allowed special characters */
	dotestMapFilename("-", "-");
	dotestMapFilename(".", ".");
    }

    private void dotestLogentryescape(String str, String expected)
    {
	assert str != null;
	Assert.assertEquals(expected, StringUtil.logentryescape(str));
	Assert.assertEquals(expected, StringUtil.logentryescape(new StringBuilder(), str).toString());
	Assert.assertEquals(expected, StringUtil._logentryescape(new StringBuilder(), str).toString());
    }

    @Test
    public void testLogentryescape()
    {
	dotestLogentryescape("", "");
	dotestLogentryescape("abc", "abc");
	// ';' becomes backslash-colon, so one input character turns into two.
	dotestLogentryescape(";", "\\:");
	dotestLogentryescape("\\", "\\\\");
    }

    private void dotestLogentryunescape(String str, String expected)
    {
	assert str != null;
	Assert.assertEquals(expected, StringUtil.logentryunescape(str));
	Assert.assertEquals(expected, StringUtil.logentryunescape(new StringBuilder(), str).toString());
	Assert.assertEquals(expected, StringUtil._logentryunescape(new StringBuilder(), str).toString());
    }

    @Test
    public void testLogentryunescape()
    {
	dotestLogentryunescape("", "");
	dotestLogentryunescape("abc", "abc");
	// A backslash followed by ':' decodes to ';'; any other escaped character is copied as it
	// stands.
	dotestLogentryunescape("\\:", ";");
	dotestLogentryunescape("\\\\", "\\");
	// A lone trailing backslash has no character after it, so _logentryunescape appends it
	// unchanged.
	dotestLogentryunescape("\\", "\\");
    }
}
