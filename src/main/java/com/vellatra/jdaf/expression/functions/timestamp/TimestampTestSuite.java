/*
 * JUnit tests of the timestamp expression functions, evaluated through StringExpression and
 * NumExpression. The JVM default time zone is set to Copenhagen before any test and restored after
 * all of them, so every local-time expectation below assumes UTC+1 in January. The helpers str and
 * num evaluate one expression each, and fails expects evaluation to throw ExprException.
 */
package com.vellatra.jdaf.expression.functions.timestamp;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.NumExpression;
import com.vellatra.jdaf.expression.StringExpression;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Timestamp functions - Tests, run by FunctionsTestSuite.
 */
public class TimestampTestSuite {
	/**
	 * Keeps the zone in force before the class ran so resetTimeZone can restore it;
	 * TimeZone.setDefault is JVM-wide and would otherwise carry over into other tests.
	 */
	private static TimeZone defaultTimeZone;

	@BeforeClass
	public static void setDKTimeZone() {
		// A local time zone that is not UTC, so that local and UTC results differ.
		defaultTimeZone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Copenhagen"));
	}

	@AfterClass
	public static void resetTimeZone() {
		TimeZone.setDefault(defaultTimeZone);
	}

	private String str(String expr) throws ExprException {
		return new StringExpression(expr).evaluate();
	}

	private double num(String expr) throws ExprException {
		return new NumExpression(expr).evaluate();
	}

	/**
	 * Evaluates as a string expression; success reaches Assert.fail, whose AssertionError is not
	 * caught here.
	 */
	private void fails(String expr) {
		try {
			str(expr);
			Assert.fail(expr + " should fail");
		} catch (ExprException e) {
			// expected
		}
	}

	@Test
	public void testSystemTime() throws Exception {
		// Allows a minute of slack because the formatted time is cut to the minute: at 10:42:59 it
		// reads 10:42:00, up to 59.999 s earlier.
		long before = System.currentTimeMillis() - 60000;
		String s = str("FormatTimestampLocal (Systemtime(), 'yyyy-MM-dd HH:mm')");
		// Parsing without a zone uses the default, Copenhagen, the same zone FormatTimestampLocal
		// wrote in.
		long t = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(s).getTime();
		Assert.assertTrue(s, t >= before && t <= System.currentTimeMillis());
	}

	@Test
	public void testTimestampParts() throws ExprException {
		// Month 1 is January.
		Assert.assertEquals(2000, num("Year(Timestamp(2000, 1, 31))"), 0);
		// Month adds 1 to Calendar.MONTH, so January reads 1.
		Assert.assertEquals(1, num("Month(Timestamp(2000, 1, 31))"), 0);
		Assert.assertEquals(31, num("DayInMonth(Timestamp(2000, 1, 31))"), 0);
		Assert.assertEquals(23, num("Hour(Timestamp(2000, 1, 31, 23, 59, 58))"), 0);
		Assert.assertEquals(59, num("Minute(Timestamp(2000, 1, 31, 23, 59, 58))"), 0);
		Assert.assertEquals(58, num("Second(Timestamp(2000, 1, 31, 23, 59, 58))"), 0);
		// A day past the end of the month carries over to the next month.
		Assert.assertEquals("2000-02-01 00:00:00.000", str("FormatTimestampLocal(Timestamp(2000, 1, 32))"));
	}

	@Test
	public void testLocalAndUTC() throws ExprException {
		Assert.assertEquals("2000-01-31 12:30:15.500", str("FormatTimestampUTC(TimestampUTC(2000, 1, 31, 12, 30, 15.5))"));
		// 12:30 UTC is 13:30 in Copenhagen, which is UTC+1 in January.
		Assert.assertEquals("2000-01-31 13:30", str("FormatTimestampLocal(TimestampUTC(2000, 1, 31, 12, 30), 'yyyy-MM-dd HH:mm')"));
		// The reverse direction: 12:30 local is 11:30 UTC.
		Assert.assertEquals("2000-01-31 11:30", str("FormatTimestampUTC(TimestampLocal(2000, 1, 31, 12, 30), 'yyyy-MM-dd HH:mm')"));
		Assert.assertEquals("2000-01-31 12:00:00.000", str("FormatTimestampUTC(ToTimestampUTC('2000-01-31 12:00'))"));
		// ToTimestampLocal reads the text in Copenhagen time, so noon there is 11:00 UTC.
		Assert.assertEquals("2000-01-31 11:00:00.000", str("FormatTimestampUTC(ToTimestampLocal('2000-01-31 12:00'))"));
	}

	@Test
	public void testToTimestamp() throws ExprException {
		// A number is milliseconds since 1970, as UserData writes the current time into SMQL.
		Assert.assertEquals("1970-01-01 00:00:01.000", str("FormatTimestampUTC(ToTimestamp(1000))"));
		// Parsed and formatted in the same local zone, so the date comes back unchanged.
		Assert.assertEquals("2000-01-31", str("FormatTimestampLocal(ToTimestamp('31.01.2000', 'dd.MM.yyyy'), 'yyyy-MM-dd')"));
		// A date-only string matches the last default pattern and gives local midnight.
		Assert.assertEquals("2000-01-31 00:00:00.000", str("FormatTimestampLocal(ToDate('2000-01-31'))"));
	}

	@Test
	public void testErrors() {
		// Each must throw ExprException: a string where a timestamp is needed, too few arguments,
		// a non-number argument, text matching no default pattern, a pattern that is invalid or
		// does not match, a string to format, and an argument to SystemTime.
		fails("Year('2000-01-31')");
		fails("Timestamp(2000, 1)");
		fails("Timestamp(2000, '1', 1)");
		fails("ToTimestamp('31.01.2000')");
		fails("ToTimestamp('2000-01-31', 'no pattern')");
		fails("FormatTimestampLocal('2000-01-31')");
		fails("SystemTime(1)");
	}
}
