/*
 * Tests the string and path helpers of AdminServletUtils with JUnit. Each test method passes input
 * and expected-output pairs to a private helper, which calls one utility method and asserts that
 * the result matches. The tests share no state, so they can run in any order.
 */
package com.vellatra.cbinfo.servlet.adminservlet;

import org.junit.Assert;
import org.junit.Test;

public class AdminServletUtilsTest {

	/*
	 * -----------------------------------------------------------------
	 * 
	 * Javascript escaping tests:
	 */

	private void dotestjavascriptescape(final String str, final String expected) {
		// The expected value comes first so that JUnit labels the two sides of a failure
		// correctly.
		Assert.assertEquals(expected, AdminServletUtils.javascriptEscape(str));
	}

	@Test
	public void testJavascriptescape() {
		// The Java literal "\\'" is two characters, a backslash and then a quote, so one input
		// character becomes two output characters.
		dotestjavascriptescape("'", "\\'"); // single quote
		dotestjavascriptescape("\\", "\\\\"); // backslash
		dotestjavascriptescape("\n", "\\n"); // newline
		// Double quotes are not escaped, because the escaped text is meant to sit inside single
		// quotes in the generated script.
		dotestjavascriptescape("\"", "\""); // double quotes are A-OK
		dotestjavascriptescape("abc", "abc"); // plain text passes
	}

	/*
	 * -----------------------------------------------------------------
	 * 
	 * Capitalize tests:
	 */

	private void dotestcapitalize(final String str, final String expected) {
		Assert.assertEquals(expected, AdminServletUtils.capitalize(str));
	}

	@Test
	public void testCapitalize() {
		// An empty string fails the length check, so setCharAt is never called and nothing is
		// thrown.
		dotestcapitalize("", "");
		dotestcapitalize("a", "A");
		dotestcapitalize("abc", "Abc");
		dotestcapitalize("@abc", "@abc"); /* Non-letter first character is left alone. */
		dotestcapitalize(" abc", " abc"); /* Non-letter first character is left alone. */
	}

	/*
	 * -----------------------------------------------------------------
	 * 
	 * hasUpperCase tests:
	 */

	private void dotesthasuppercase(final String str, final boolean expected) {
		// Both booleans are boxed, so they are compared as objects and a failure prints true or
		// false.
		Assert.assertEquals(Boolean.valueOf(expected), Boolean.valueOf(AdminServletUtils.hasUpperCase(str)));
	}

	@Test
	public void testHasUpperCase() {
		dotesthasuppercase("", false); // nope
		dotesthasuppercase("abc", false); // nope
		dotesthasuppercase("A", true); // yes
		dotesthasuppercase("abcC", true); // yes
		// Character.isUpperCase follows Unicode, so an uppercase letter outside ASCII also counts.
		dotesthasuppercase("\u00c4", true); // yes
	}

	/*
	 * -----------------------------------------------------------------
	 * 
	 * Prefix tests:
	 */

	private void dotestprefixlen(final String a, final String b, final int expected) {
		Assert.assertEquals(expected, AdminServletUtils.prefixLen(a, b));
	}

	@Test
	public void testPrefixLen() {
		// When either string is empty the minimum length is zero, so the loop never runs and the
		// result is 0.
		dotestprefixlen("", "", 0);
		dotestprefixlen("", "abc", 0);
		dotestprefixlen("abc", "", 0);
		dotestprefixlen("abc", "abc", 3);
		dotestprefixlen("abc", "def", 0); // no common prefix
		dotestprefixlen("abcdef", "abc", 3); // matches start of longer string
		// The comparison stops at index 3, where 'd' and 'g' differ, so the result is 3.
		dotestprefixlen("abcdef", "abcghi", 3); // matches start of both strings
	}

	/*
	 * -----------------------------------------------------------------
	 * 
	 * Basename tests:
	 */

	private void dotestbasename(final String str, final String expected) {
		Assert.assertEquals(expected, AdminServletUtils.basename(str));
	}

	@Test
	public void testBasename() {
		// When there is no separator, both lastIndexOf calls return -1, so the substring starts at
		// index 0 and the whole string is returned.
		dotestbasename("", "");
		dotestbasename("abc", "abc");
		dotestbasename("abc/def", "def");
		dotestbasename("abc\\def", "def");
		// The larger of the two indexes is used, so whichever separator comes last wins, whatever
		// its kind.
		dotestbasename("abc\\def/ghi", "ghi");
		dotestbasename("abc/def/ghi", "ghi");
		dotestbasename("abc\\def\\ghi", "ghi");
		dotestbasename("abc/", "");
		dotestbasename("abc\\", "");
	}

	/*
	 * -----------------------------------------------------------------
	 * 
	 * Regularized pathname tests:
	 */

	private void dotestregularizepathname(final String str, final String expected) {
		Assert.assertEquals(expected, AdminServletUtils.regularizePathName(str));
	}

	@Test
	public void testRegularizePathName() {
		// Inputs without "//" are returned early without being rebuilt.
		dotestregularizepathname("", "");
		dotestregularizepathname("abc", "abc");
		dotestregularizepathname("abc/def", "abc/def");
		dotestregularizepathname("/", "/");
		dotestregularizepathname("//", "/");
		dotestregularizepathname("///", "/");
		dotestregularizepathname("a/", "a/");
		dotestregularizepathname("a//", "a/");
		dotestregularizepathname("a///", "a/");
		dotestregularizepathname("/b", "/b");
		dotestregularizepathname("//b", "/b");
		dotestregularizepathname("///b", "/b");
		dotestregularizepathname("a/b", "a/b");
		dotestregularizepathname("a//b", "a/b");
		dotestregularizepathname("a///b", "a/b");
		dotestregularizepathname("a/b/c", "a/b/c");
		dotestregularizepathname("a//b/c", "a/b/c");
		dotestregularizepathname("a///b/c", "a/b/c");
		dotestregularizepathname("a/b/c", "a/b/c");
		dotestregularizepathname("a//b//c", "a/b/c");
		// A slash is dropped only when the last appended character was also a slash. For "a///b",
		// the first slash is kept and the next two are skipped.
		dotestregularizepathname("a///b/////c", "a/b/c");

	}

	/*
	 * -----------------------------------------------------------------
	 * 
	 * Pathname stripping tests:
	 */

	private void doteststrippathname(final String prefix, final String path, final String expected) {
		Assert.assertEquals(expected, AdminServletUtils.stripPathPrefix(prefix, path));
	}

	@Test
	public void testStripPathname() {
		// An empty prefix returns the path at once, before any comparison.
		doteststrippathname("", "", "");
		// After "/root" matches, the slash at index 5 is skipped as well, which leaves "base".
		doteststrippathname("/root", "/root/base", "base"); // relative to root
		// All six characters of "/root/" match and the next character is 'b', so substring(6)
		// gives "base".
		doteststrippathname("/root/", "/root/base", "base"); // relative to /root/
		// The characters differ at index 1, so the path is returned unchanged.
		doteststrippathname("/root", "/other/base", "/other/base"); // unrelative
		doteststrippathname("", "/root/base", "/root/base"); // unrelative
		doteststrippathname("/", "/root/base", "root/base"); // fully relative
		// With an empty path, the matched length is zero and there is no slash to skip, so
		// substring(0) returns "".
		doteststrippathname("/root", "", ""); // nothing to remove
		doteststrippathname("", "", "");
		doteststrippathname("", "", "");
		doteststrippathname("", "", "");
		doteststrippathname("", "", "");
	}

	/*
	 * -----------------------------------------------------------------
	 * 
	 * Pathname joining tests:
	 */

	private void dotestjoinpaths(final String path, final String name, final String expected) {
		Assert.assertEquals(expected, AdminServletUtils.joinpaths(path, name));
	}

	@Test
	public void testJoinpaths() {
		dotestjoinpaths("", "", "");
		dotestjoinpaths("", "abc", "abc");
		// An empty path takes the first branch, so the name's leading separator is kept as it is.
		dotestjoinpaths("", "/abc", "/abc");
		dotestjoinpaths("", "\\abc", "\\abc");
		dotestjoinpaths("abc", "def", "abc/def"); // simple
		dotestjoinpaths("abc/", "def", "abc/def"); // slash avoidance on path end
		dotestjoinpaths("abc\\", "def", "abc\\def");
		dotestjoinpaths("abc", "/def", "abc/def"); // slash avoidance on name start
		dotestjoinpaths("abc", "\\def", "abc\\def");
		// Separators that are already present are never removed; the only effect is that no extra
		// slash is inserted.
		dotestjoinpaths("abc/", "/def", "abc//def"); // slash -duplication- remains for name
		dotestjoinpaths("abc/", "\\def", "abc/\\def"); // mixed separators are kept as they are
		dotestjoinpaths("abc\\", "/def", "abc\\/def"); // mixed separators are kept as they are
		dotestjoinpaths("abc\\", "\\def", "abc\\\\def"); // backslash duplication remains as well
		// firstChar of an empty name returns the null character, which matches neither separator,
		// so a slash is added.
		dotestjoinpaths("abc", "", "abc/"); // trailing slash inserted by default
		dotestjoinpaths("abc/", "", "abc/");
		dotestjoinpaths("abc\\", "", "abc\\");
	}
}
