/*
 * Unit tests for the string and path helpers of AdminServletUtils. Each test method runs input and
 * expected-output pairs through a small private helper that calls one utility and checks the
 * result with Assert.assertEquals. Most cases probe empty strings, separators at either end, and
 * mixed '/' and '\\' separators.
 */
package com.vellatra.cbinfo.servlet.adminservlet;

import org.junit.Assert;
import org.junit.Test;

public class AdminServletUtilsTest {

	private void dotestcapitalize(String str, String expected) {
		Assert.assertEquals(expected, AdminServletUtils.capitalize(str));
	}

	@Test
	public void testCapitalize() {
		dotestcapitalize("", "");
		dotestcapitalize("a", "A");
		dotestcapitalize("abc", "Abc");
		// Only the first character goes through Character.toUpperCase, so a leading '@' or space
		// stays as it is and the following 'a' stays lower case.
		dotestcapitalize("@abc", "@abc");
		dotestcapitalize(" abc", " abc");
	}

	private void dotesthasuppercase(String str, boolean expected) {
		Assert.assertEquals(Boolean.valueOf(expected), Boolean.valueOf(AdminServletUtils.hasUpperCase(str)));
	}

	@Test
	public void testHasUpperCase() {
		dotesthasuppercase("", false);
		dotesthasuppercase("abc", false);
		dotesthasuppercase("A", true);
		dotesthasuppercase("abcC", true);
		// Character.isUpperCase is Unicode-aware, so this escaped character outside ASCII counts
		// as upper case.
		dotesthasuppercase("\u00c4", true);
	}

	private void dotestprefixlen(String a, String b, int expected) {
		Assert.assertEquals(expected, AdminServletUtils.prefixLen(a, b));
	}

	@Test
	public void testPrefixLen() {
		dotestprefixlen("", "", 0);
		dotestprefixlen("", "abc", 0);
		dotestprefixlen("abc", "", 0);
		dotestprefixlen("abc", "abc", 3);
		dotestprefixlen("abc", "def", 0);
		// The scan stops at the shorter length, so a full match of "abc" gives 3 without reading
		// past the end.
		dotestprefixlen("abcdef", "abc", 3);
		dotestprefixlen("abcdef", "abcghi", 3);
	}

	private void dotestbasename(String str, String expected) {
		Assert.assertEquals(expected, AdminServletUtils.basename(str));
	}

	@Test
	public void testBasename() {
		dotestbasename("", "");
		dotestbasename("abc", "abc");
		dotestbasename("abc/def", "def");
		dotestbasename("abc\\def", "def");
		// The later of the last '/' and the last '\\' wins: '/' at index 7 beats '\\' at index 3,
		// so the name starts at index 8, giving "ghi".
		dotestbasename("abc\\def/ghi", "ghi");
		dotestbasename("abc/def/ghi", "ghi");
		dotestbasename("abc\\def\\ghi", "ghi");
		// A trailing separator leaves an empty base name.
		dotestbasename("abc/", "");
		dotestbasename("abc\\", "");
	}

	private void dotestregularizepathname(String str, String expected) {
		Assert.assertEquals(expected, AdminServletUtils.regularizePathName(str));
	}

	@Test
	public void testRegularizePathName() {
		dotestregularizepathname("", "");
		dotestregularizepathname("abc", "abc");
		dotestregularizepathname("abc/def", "abc/def");
		dotestregularizepathname("/", "/");
		dotestregularizepathname("//", "/");
		// A '/' is copied only when the previously copied character is not '/', so any run of
		// slashes becomes one.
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
		dotestregularizepathname("a///b/////c", "a/b/c");
	}

	private void doteststrippathname(String prefix, String path, String expected) {
		Assert.assertEquals(expected, AdminServletUtils.stripPathPrefix(prefix, path));
	}

	@Test
	public void testStripPathname() {
		doteststrippathname("", "", "");
		doteststrippathname("/root", "/root/base", "base");
		// All six prefix characters match and the next character, 'b', is not '/', so substring(6)
		// gives "base".
		doteststrippathname("/root/", "/root/base", "base");
		doteststrippathname("/root", "/other/base", "/other/base");
		doteststrippathname("", "/root/base", "/root/base");
		// Only the matched '/' is removed; because 'r' follows it, nothing more is dropped.
		doteststrippathname("/", "/root/base", "root/base");
		// A path shorter than the prefix comes back unchanged.
		doteststrippathname("/root", "", "");
		doteststrippathname("", "", "");
		doteststrippathname("", "", "");
		doteststrippathname("", "", "");
		doteststrippathname("", "", "");
	}

	private void dotestjoinpaths(String path, String name, String expected) {
		Assert.assertEquals(expected, AdminServletUtils.joinpaths(path, name));
	}

	@Test
	public void testJoinpaths() {
		dotestjoinpaths("", "", "");
		dotestjoinpaths("", "abc", "abc");
		dotestjoinpaths("", "/abc", "/abc");
		dotestjoinpaths("", "\\abc", "\\abc");
		dotestjoinpaths("abc", "def", "abc/def");
		dotestjoinpaths("abc/", "def", "abc/def");
		dotestjoinpaths("abc\\", "def", "abc\\def");
		dotestjoinpaths("abc", "/def", "abc/def");
		dotestjoinpaths("abc", "\\def", "abc\\def");
		// No separator is inserted when one is already there, but an existing doubled pair is
		// kept.
		dotestjoinpaths("abc/", "/def", "abc//def");
		dotestjoinpaths("abc/", "\\def", "abc/\\def");
		dotestjoinpaths("abc\\", "/def", "abc\\/def");
		dotestjoinpaths("abc\\", "\\def", "abc\\\\def");
		// An empty name's first character is '\0', so the default '/' separator is appended.
		dotestjoinpaths("abc", "", "abc/");
		dotestjoinpaths("abc/", "", "abc/");
		dotestjoinpaths("abc\\", "", "abc\\");
	}
}
