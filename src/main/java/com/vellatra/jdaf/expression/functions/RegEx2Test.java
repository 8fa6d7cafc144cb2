/*
 * Unit tests for RegEx2's pattern padding and escape detection, plus one expression evaluated end
 * to end through StringExpression. Each helper compares a result with the expected value and fails
 * the test when they differ.
 */
package com.vellatra.jdaf.expression.functions;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.StringExpression;

import org.junit.Assert;
import org.junit.Test;

public class RegEx2Test {

	private void dotestFixRegExp(String str, String expected) {
		assert (str != null);
		assert (expected != null);
		Assert.assertEquals(expected, RegEx2.fixRegExp(str));
	}

	@Test
	public void testFixRegExp() {
		dotestFixRegExp("", ".*");
		dotestFixRegExp("abc", ".*abc.*");
		dotestFixRegExp("^abc", "^abc.*");
		dotestFixRegExp("abc$", ".*abc$");
		// A leading escaped caret is not an anchor, so both ends are padded.
		dotestFixRegExp("\\^abc", ".*\\^abc.*");
		// One backslash before "$" escapes it, so ".*" is still appended.
		dotestFixRegExp("abc\\$", ".*abc\\$.*");
	}

	private void dotestEndsWithUnescapedChar(String str, char ch, boolean expected) {
		assert (str != null);
		Assert.assertEquals(Boolean.valueOf(expected), Boolean.valueOf(RegEx2.endsWithUnescapedChar(str, ch)));
	}

	@Test
	public void testEndsWithUnescapedChar() {
		dotestEndsWithUnescapedChar("", 'a', false);
		dotestEndsWithUnescapedChar("a", 'a', true);
		dotestEndsWithUnescapedChar("ab", 'a', false);
		// With the target after backslashes, an odd count (one or three) means escaped and an even
		// count (two or four) means unescaped.
		dotestEndsWithUnescapedChar("\\a", 'a', false);
		dotestEndsWithUnescapedChar("b\\a", 'a', false);
		dotestEndsWithUnescapedChar("\\\\a", 'a', true);
		dotestEndsWithUnescapedChar("\\\\\\a", 'a', false);
		dotestEndsWithUnescapedChar("\\\\\\\\a", 'a', true);

		dotestEndsWithUnescapedChar("", '\\', false);
		dotestEndsWithUnescapedChar("\\", '\\', true);
		// Two backslashes: the last one follows one backslash, an odd count, so it counts as
		// escaped and the result is false.
		dotestEndsWithUnescapedChar("\\\\", '\\', false);
		dotestEndsWithUnescapedChar("\\\\\\", '\\', true);

	}

	private void doteststringexpression(String expr, String expected) throws ExprException {
		// StringExpression parses the text, and evaluate() runs the named function and returns the
		// result compared below.
		StringExpression se = new StringExpression(expr);

		Assert.assertEquals(expected, se.evaluate());
	}

	@Test
	public void testRegEx2() throws ExprException {
		doteststringexpression("RegEx('abc', '.*')", "true");
	}

}
