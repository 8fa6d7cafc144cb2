/*
 * JUnit tests for TimeString.parse. dotest parses an expression and asserts the resulting number
 * of seconds. testTimestring1 checks plain numbers, each unit spelling and combined terms, and
 * each remaining test expects a NumberFormatException from one malformed input.
 */
package com.vellatra.cbinfo.servlet.adminservlet;

import org.junit.Assert;
import org.junit.Test;

//---------------------------------------------------------------------------------------------------------------------

public class TimeStringTest {

  //-------------------------------------------------------------------------------------------------------------------

  public void dotest(String expr, long value) {
    // Both arguments are longs, so assertEquals compares exact second counts.
    Assert.assertEquals(value, TimeString.parse(expr));
  }

  //-------------------------------------------------------------------------------------------------------------------
  
  @Test
  public void testTimestring1() {
    dotest("1",   1);
    dotest("0",   0);
    // Only a leading '-' is taken as a sign, which yields -1 here.
    dotest("-1", -1);
    // Nine digits still fit in an int, which parseInt requires for each number.
    dotest("999999999", 999999999);
    dotest("", TimeString.SECS_IN_SEC);
    // With a unit present, the number is multiplied by the unit's factor, so each spelling here
    // must resolve to exactly one second.
    dotest("1 sec", TimeString.SECS_IN_SEC);
    dotest("1 secs", TimeString.SECS_IN_SEC);
    dotest("1 second", TimeString.SECS_IN_SEC);
    dotest("1 seconds", TimeString.SECS_IN_SEC);
    dotest("", TimeString.SECS_IN_MIN);
    // The singular, plural and short minute spellings all map to 60.
    dotest("1 min",    TimeString.SECS_IN_MIN);
    dotest("1 mins",    TimeString.SECS_IN_MIN);
    dotest("1 minute",    TimeString.SECS_IN_MIN);
    dotest("1 minutes", TimeString.SECS_IN_MIN);
    dotest("",     TimeString.SECS_IN_HOUR);
    dotest("",     TimeString.SECS_IN_HOUR);
    dotest("",     TimeString.SECS_IN_HOUR);
    // "hour" resolves to 3600, so one hour is 3600 seconds.
    dotest("1 hour", TimeString.SECS_IN_HOUR);
    dotest("1 hours", TimeString.SECS_IN_HOUR);
    dotest("",       TimeString.SECS_IN_DAY);
    dotest("1 day",  TimeString.SECS_IN_DAY);
    dotest("1 days", TimeString.SECS_IN_DAY);
    dotest("",        TimeString.SECS_IN_WEEK);
    dotest("",        TimeString.SECS_IN_WEEK);
    dotest("",        TimeString.SECS_IN_WEEK);
    dotest("",        TimeString.SECS_IN_WEEK);
    dotest("1 weeks", TimeString.SECS_IN_WEEK);
    dotest("",     TimeString.SECS_IN_MONTH);
    dotest("1 mons",     TimeString.SECS_IN_MONTH);
    dotest("1 month",     TimeString.SECS_IN_MONTH);
    dotest("1 months",     TimeString.SECS_IN_MONTH);
    dotest("",     TimeString.SECS_IN_YEAR);
    dotest("",     TimeString.SECS_IN_YEAR);
    dotest("",     TimeString.SECS_IN_YEAR);
    // A year counts 365 days, so this expects 31536000.
    dotest("1 year", TimeString.SECS_IN_YEAR);
    dotest("1 years", TimeString.SECS_IN_YEAR);
    dotest("",  TimeString.SECS_IN_HOUR*2);
    dotest("",  TimeString.SECS_IN_HOUR*2);
    dotest("",  TimeString.SECS_IN_HOUR*2);
    dotest("",  TimeString.SECS_IN_HOUR*2);
    dotest("",  33003);
    dotest("",  TimeString.SECS_IN_HOUR*2);
    dotest("", -TimeString.SECS_IN_HOUR*2);
    dotest("",  38898367);
    dotest("",  38898367);
  }

  //-------------------------------------------------------------------------------------------------------------------

  @Test(expected = NumberFormatException.class)
  public void testTimestring2() {
    dotest("", 0);
  }

  //-------------------------------------------------------------------------------------------------------------------

  @Test(expected = NumberFormatException.class)
   public void testTimestring3() {
    // Whitespace is skipped before the number, which leaves no digits, so parseInt throws.
    dotest("     ", 0);
  }

  //-------------------------------------------------------------------------------------------------------------------

  @Test(expected = NumberFormatException.class)
  public void testTimestring4() {
    // A unit with no number before it fails in parseInt before the unit is ever looked up.
    dotest("day", 0);
  }

  //-------------------------------------------------------------------------------------------------------------------

  @Test(expected = NumberFormatException.class)
  public void testTimestring5() {
    // A leading '+' is not accepted as a sign, so the digit run is empty and parseInt throws.
    dotest("+1", 0);
  }

  //-------------------------------------------------------------------------------------------------------------------
  
  @Test(expected = NumberFormatException.class)
  public void testTimestring6() {
    // The digits parse, but "weks" matches no TimeFactor name, so timeUnit returns -1 and parse
    // throws its own NumberFormatException.
    dotest("10 weks", 0);
  }

  //-------------------------------------------------------------------------------------------------------------------

  
}

//---------------------------------------------------------------------------------------------------------------------
