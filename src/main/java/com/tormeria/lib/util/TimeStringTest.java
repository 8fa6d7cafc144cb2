/*
 * Tests TimeString.parse through JUnit by comparing parsed seconds with expected totals built from
 * the SECS_IN_* constants. One test covers every unit spelling, whitespace before, after and
 * between parts, negative numbers and chained units. Five further tests each pass an input that
 * parse must reject with NumberFormatException.
 */
package com.tormeria.lib.util;

import static com.tormeria.lib.util.TimeString.SECS_IN_DAY;
import static com.tormeria.lib.util.TimeString.SECS_IN_HOUR;
import static com.tormeria.lib.util.TimeString.SECS_IN_MIN;
import static com.tormeria.lib.util.TimeString.SECS_IN_MONTH;
import static com.tormeria.lib.util.TimeString.SECS_IN_SEC;
import static com.tormeria.lib.util.TimeString.SECS_IN_WEEK;
import static com.tormeria.lib.util.TimeString.SECS_IN_YEAR;

import org.junit.Assert;
import org.junit.Test;

public class TimeStringTest {

    /**
     * The expected value is a long, so int constants and products widen before assertEquals
     * compares them with parse's long result.
     */
    public void dotest(String expr,long value) {
        Assert.assertEquals(value, TimeString.parse(expr));
    }

    @Test
    public void testTimestring1() {
        dotest("1",1);
        dotest("0",0);
        dotest("-1",-1);
        // Each number is read with Integer.parseInt, so this value fits, but a digit run beyond
        // int range would throw instead.
        dotest("999999999",999999999);
        dotest("1 s",1);
        dotest("1 sec",1);
        dotest("1 secs",1);
        dotest("1 second",1);
        dotest("1 seconds",1);
        dotest("1 m",60);
        dotest("1 min",60);
        dotest("1 mins",60);
        dotest("1 minute",60);
        dotest("1 minutes",60);
        dotest("1 h",TimeString.SECS_IN_HOUR);
        dotest("1 hr",TimeString.SECS_IN_HOUR);
        dotest("1 hrs",TimeString.SECS_IN_HOUR);
        dotest("1 hour",TimeString.SECS_IN_HOUR);
        dotest("1 hours",TimeString.SECS_IN_HOUR);
        dotest("1 d",TimeString.SECS_IN_DAY);
        dotest("1 day",TimeString.SECS_IN_DAY);
        dotest("1 days",TimeString.SECS_IN_DAY);
        dotest("1 w",TimeString.SECS_IN_WEEK);
        dotest("1 wk",TimeString.SECS_IN_WEEK);
        dotest("1 wks",TimeString.SECS_IN_WEEK);
        dotest("1 week",TimeString.SECS_IN_WEEK);
        dotest("1 weeks",TimeString.SECS_IN_WEEK);
        dotest("1 mon",TimeString.SECS_IN_MONTH);
        dotest("1 mons",TimeString.SECS_IN_MONTH);
        dotest("1 month",TimeString.SECS_IN_MONTH);
        dotest("1 months",TimeString.SECS_IN_MONTH);
        dotest("1 y",TimeString.SECS_IN_YEAR);
        dotest("1 yr",TimeString.SECS_IN_YEAR);
        dotest("1 yrs",TimeString.SECS_IN_YEAR);
        dotest("1 year",TimeString.SECS_IN_YEAR);
        dotest("1 years",TimeString.SECS_IN_YEAR);
        dotest("2h",TimeString.SECS_IN_HOUR * 2);
        dotest("2 h",TimeString.SECS_IN_HOUR * 2);
        dotest("   2h",TimeString.SECS_IN_HOUR * 2);
        dotest("2h   ",TimeString.SECS_IN_HOUR * 2);
        // 9*3600 + 10*60 + 3 = 33003; the unit reader takes a whole run of letters, so "minutes"
        // ends only at the next digit.
        dotest("9h10minutes3seconds",TimeString.SECS_IN_HOUR * 9 + TimeString.SECS_IN_MIN * 10 + TimeString.SECS_IN_SEC * 3);
        // The minus sign belongs to each number on its own: 86400 + (-22 * 3600) = 7200.
        dotest("1d-22h", TimeString.SECS_IN_DAY + (-22 * TimeString.SECS_IN_HOUR));
        dotest("-2hrs", -2 * SECS_IN_HOUR);
        // "m" means minutes and "mon" months; because letters are read as one run, "mon" is never
        // split into "m" plus leftovers.
        dotest(   "1y2mon3w4d5h6m7s",
                1*SECS_IN_YEAR +
                        2*SECS_IN_MONTH +
                        3*SECS_IN_WEEK +
                        4*SECS_IN_DAY +
                        5*SECS_IN_HOUR +
                        6*SECS_IN_MIN +
                        7*SECS_IN_SEC +
                        0);
        // A final number with no unit is added as plain seconds.
        dotest("1y2mon3w4d5h6m7",
                1*SECS_IN_YEAR +
                        2*SECS_IN_MONTH +
                        3*SECS_IN_WEEK +
                        4*SECS_IN_DAY +
                        5*SECS_IN_HOUR +
                        6*SECS_IN_MIN +
                        7 +
                        0);
    }

    @Test(expected=NumberFormatException.class)
    public void testTimestring2() {
        // No digits give an empty number string, which Integer.parseInt rejects.
        dotest("",0);
    }

    @Test(expected=NumberFormatException.class)
    public void testTimestring3() {
        dotest("     ",0);
    }

    @Test(expected=NumberFormatException.class)
    public void testTimestring4() {
        // The number is read before any unit, so a leading unit leaves the number empty and fails
        // there.
        dotest("day",0);
    }

    @Test(expected=NumberFormatException.class)
    public void testTimestring5() {
        // Only '-' is taken as a sign, so '+' leaves the number string empty.
        dotest("+1",0);
    }

    @Test(expected=NumberFormatException.class)
    public void testTimestring6() {
        // "weks" matches no TimeFactor name, so timeUnit returns -1 and parse throws its own
        // exception.
        dotest("10 weks",0);
    }
}
