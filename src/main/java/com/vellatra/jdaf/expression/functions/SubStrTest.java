/*
 * Tests the substr function through StringExpression, covering in-range, clamped and empty slices
 * and the argument errors that must raise ExprException.
 */
package com.vellatra.jdaf.expression.functions;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.StringExpression;

import java.util.Locale;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * SubStr - Tests
 */
public class SubStrTest {
	/**
	 * The Danish default locale uses a comma as its decimal separator, so the plain "123.45" case
	 * checks that evaluation does not format numbers with the default locale. The setting stays in
	 * force for the rest of the JVM.
	 */
	@BeforeClass
	public static void setDKLocale() {
		Locale.setDefault(new Locale("da", "DK"));
	}

	private void dotestsubstr(String expr, String expected) throws ExprException {
		StringExpression se = new StringExpression(expr);

		Assert.assertEquals(expected, se.evaluate());
	}

	@Test
	public void testSubstr() throws ExprException {
		dotestsubstr("123.45", "123.45");
		dotestsubstr("substr('abc', 1)", "abc");
		dotestsubstr("substr('abc', 2, 1)", "b");
		dotestsubstr("substr('abc', 1, 1)", "a");
		dotestsubstr("substr('abc', 1, 2)", "ab");
		dotestsubstr("substr('abc', 1, 3)", "abc");
		// Lengths past the end are clamped, so 4 and 5 both return the whole string.
		dotestsubstr("substr('abc', 1, 4)", "abc");
		dotestsubstr("substr('abc', 1, 5)", "abc");
		dotestsubstr("substr('abc', 4, 5)", "");
		dotestsubstr("substr('abc', -2, -4)", "");
	}

	@Test(expected = ExprException.class)
	public void testSubStr2() throws ExprException {
		// A null first argument with too few arguments fails validation.
		dotestsubstr("substr(null)", "NOTUSED");
	}

	@Test(expected = ExprException.class)
	public void testSubStr3() throws ExprException {
		// A string where a number is expected, for the start or the length, is rejected.
		dotestsubstr("substr('abc', 'abc')", "NOTUSED");
	}

	@Test(expected = ExprException.class)
	public void testSubStr4() throws ExprException {
		dotestsubstr("substr('abc', 2, 'abc')", "NOTUSED");
	}

	@Test(expected = ExprException.class)
	public void testSubStr5() throws ExprException {
		dotestsubstr("substr()", "NOTUSED");
	}

	@Test(expected = ExprException.class)
	public void testSubStr6() throws ExprException {
		// Four arguments exceed the maximum of three.
		dotestsubstr("substr('abc', 1, 1, 2)", "NOTUSED");
	}
}
