/*
 * Checks JavascriptUtils with JUnit: isSafeInteger at zero, fractions, infinities, NaN and both
 * ends of the safe range, and formatDouble on both sides of the switch between plain digits and
 * Double.toString.
 */
package com.vellatra.cbinfo.servlet.adminservlet;

import org.junit.Assert;
import org.junit.Test;

public class JavascriptUtilsTest {

	private void dotestIsSafeInteger(double val, boolean expected) {
		Assert.assertEquals(expected, JavascriptUtils.isSafeInteger(val));
	}

	@Test
	public void testIsSafeInteger() {
		dotestIsSafeInteger(0, true);
		dotestIsSafeInteger(-1, true);
		dotestIsSafeInteger(1, true);
		dotestIsSafeInteger(1.1, false);
		dotestIsSafeInteger(-1.1, false);
		dotestIsSafeInteger(Double.POSITIVE_INFINITY, false);
		dotestIsSafeInteger(Double.NEGATIVE_INFINITY, false);
		dotestIsSafeInteger(Double.NaN, false);
		// Both bounds are exact doubles, so these check that the range is inclusive.
		dotestIsSafeInteger(JavascriptUtils.MAX_SAFE_INTEGER, true);
		dotestIsSafeInteger(JavascriptUtils.MIN_SAFE_INTEGER, true);
		// Adding one gives plus or minus 2^53, still exact as a double, so the value lands just
		// outside the bounds.
		dotestIsSafeInteger(JavascriptUtils.MAX_SAFE_INTEGER + 1, false);
		dotestIsSafeInteger(JavascriptUtils.MIN_SAFE_INTEGER - 1, false);
	}

	private void dotestFormatDouble(double val, String expected) {
		Assert.assertEquals(expected, JavascriptUtils.formatDouble(val));
	}

	@Test
	public void testformatDouble() {
		dotestFormatDouble(0, "0");
		dotestFormatDouble(-1, "-1");
		dotestFormatDouble(1, "1");
		// 1, 1.0 and 1. are the same double, so all three print "1" through DecimalFormat.
		dotestFormatDouble(1.0, "1");
		dotestFormatDouble(1., "1");
		dotestFormatDouble(1.1, "1.1");
		dotestFormatDouble(-1.1, "-1.1");
		dotestFormatDouble(Double.POSITIVE_INFINITY, "Infinity");
		dotestFormatDouble(Double.NEGATIVE_INFINITY, "-Infinity");
		dotestFormatDouble(Double.NaN, "NaN");
		dotestFormatDouble(0.90071992547, "0.90071992547");
		// Double.toString would switch to exponent form from 1e7 up, so whole values like this
		// must come out in full through DecimalFormat.
		dotestFormatDouble(9.0071992547e10, "90071992547");
		dotestFormatDouble(9.00719925474e11, "900719925474");
		dotestFormatDouble(9.00719925474e12, "9007199254740");
		dotestFormatDouble(9.0071992547409e13, "90071992547409");
		dotestFormatDouble(9.00719925474099e14, "900719925474099");
		dotestFormatDouble(9.007199254740991e15, "9007199254740991");
		// This value is past the safe range, so the exponent form from Double.toString is
		// expected.
		dotestFormatDouble(9.007199254740992e16, "9.007199254740992E16");
		dotestFormatDouble(JavascriptUtils.MAX_SAFE_INTEGER, "9007199254740991");
		dotestFormatDouble(-JavascriptUtils.MAX_SAFE_INTEGER, "-9007199254740991");
		dotestFormatDouble(JavascriptUtils.MAX_SAFE_INTEGER + 1, "9.007199254740992E15");
		dotestFormatDouble(-JavascriptUtils.MAX_SAFE_INTEGER - 1, "-9.007199254740992E15");
	}
}
