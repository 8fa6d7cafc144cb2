/*
 * Tests SqlQuote and SqlQuotePart by evaluating expression text with StringExpression and
 * comparing the string result. Each function has one table of quoting cases. Each also has four
 * tests that expect an ExprException for a null, numeric, missing or extra argument.
 */
package com.vellatra.jdaf.expression.functions;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.StringExpression;

import org.junit.Assert;
import org.junit.Test;

public class SqlQuoteTest {
	private void dotestsqlquote(String expr, String expected) throws ExprException {
		StringExpression se = new StringExpression(expr);

		Assert.assertEquals(expected, se.evaluate());
	}

	@Test
	public void testSqlQuote() throws ExprException {
		dotestsqlquote("SqlQuote('')", "''");
		dotestsqlquote("SqlQuote('abc')", "'abc'");
		// A double-quoted expression literal carries the apostrophe; it is doubled and then
		// wrapped, giving four apostrophes.
		dotestsqlquote("SqlQuote(\"'\")", "''''");
		// A double quote is not special and passes through unchanged.
		dotestsqlquote("SqlQuote('\"')", "'\"'");
		dotestsqlquote("SqlQuote(\"abc'def\")", "'abc''def'");
		// Leading and trailing apostrophes are doubled too, so they merge with the enclosing
		// quotes into runs of three.
		dotestsqlquote("SqlQuote(\"'abc'def'\")", "'''abc''def'''");
		dotestsqlquote("SqlQuote(\"'abc'def'ghi'\")", "'''abc''def''ghi'''");
	}
	
	@Test (expected = ExprException.class)
	public void testSqlQuote2() throws ExprException {
		// The expected value is never compared, because evaluation must throw first.
		dotestsqlquote("SqlQuote(null)", "NOTUSED");
	}

	@Test(expected = ExprException.class)
	public void testSqlQuote3() throws ExprException {
		dotestsqlquote("SqlQuote(1)", "NOTUSED");
	}

	@Test(expected = ExprException.class)
	public void testSqlQuote5() throws ExprException {
		dotestsqlquote("SqlQuote()", "NOTUSED");
	}

	@Test(expected = ExprException.class)
	public void testSqlQuote4() throws ExprException {
		dotestsqlquote("SqlQuote('abc', 'def')", "NOTUSED");
	}

	
	
	private void dotestsqlquotepart(String expr, String expected) throws ExprException {
		StringExpression se = new StringExpression(expr);

		Assert.assertEquals(expected, se.evaluate());
	}

	@Test
	public void testSqlQuotePart() throws ExprException {
		// An empty argument gives an empty result, with no quotes added.
		dotestsqlquotepart("SqlQuotePart('')", "");
		dotestsqlquotepart("SqlQuotePart('abc')", "abc");
		dotestsqlquotepart("SqlQuotePart(\"'\")", "''");
		dotestsqlquotepart("SqlQuotePart('\"')", "\"");
		dotestsqlquotepart("SqlQuotePart(\"abc'def\")", "abc''def");
		dotestsqlquotepart("SqlQuotePart(\"'abc'def'\")", "''abc''def''");
		dotestsqlquotepart("SqlQuotePart(\"'abc'def'ghi'\")", "''abc''def''ghi''");
	}
	
	/**
	 * These four tests, named testFormatDecimal2 to testFormatDecimal5, check SqlQuotePart's
	 * argument validation in the same way as the SqlQuote error tests.
	 */
	@Test (expected = ExprException.class)
	public void testFormatDecimal2() throws ExprException {
		dotestsqlquotepart("SqlQuotePart(null)", "NOTUSED");
	}

	@Test (expected = ExprException.class)
	public void testFormatDecimal3() throws ExprException {
		dotestsqlquotepart("SqlQuotePart(1)", "NOTUSED");
	}

	@Test (expected = ExprException.class)
	public void testFormatDecimal5() throws ExprException {
		dotestsqlquotepart("SqlQuotePart()", "NOTUSED");
	}

	@Test (expected = ExprException.class)
	public void testFormatDecimal4() throws ExprException {
		dotestsqlquotepart("SqlQuotePart('abc', 'def')", "NOTUSED");
	}

}
