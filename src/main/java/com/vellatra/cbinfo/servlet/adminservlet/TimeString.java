/*
 * Parses durations such as "1 hour 30 min" into a number of seconds. parse reads the string as a
 * sequence of terms, each an optional minus sign, digits and an optional unit word, and sums
 * number times unit factor. timeUnit maps a unit word to its factor by searching the TimeFactor
 * constants, whose factors come from the SECS_IN constants. Malformed input throws
 * NumberFormatException.
 */
package com.vellatra.cbinfo.servlet.adminservlet;

//---------------------------------------------------------------------------------------------------------------------

public class TimeString {

  //-------------------------------------------------------------------------------------------------------------------

  public static final int SECS_IN_SEC   = 1;
  public static final int SECS_IN_MIN   = 60 * SECS_IN_SEC;
  public static final int SECS_IN_HOUR  = 60 * SECS_IN_MIN;
  public static final int SECS_IN_DAY   = 24 * SECS_IN_HOUR;
  public static final int SECS_IN_WEEK  = 7 * SECS_IN_DAY;
  /**
   * A month is a fixed 30 days (2592000 s) and a year a fixed 365 days (31536000 s); no calendar
   * is involved.
   */
  public static final int SECS_IN_MONTH = 30 * SECS_IN_DAY;
  public static final int SECS_IN_YEAR  = 365 * SECS_IN_DAY;

  //-------------------------------------------------------------------------------------------------------------------

  public static enum TimeFactor {    
    S  ("",          SECS_IN_SEC),
    SEC("sec",       SECS_IN_SEC),
    SECS("secs",     SECS_IN_SEC),
    SECOND("second", SECS_IN_SEC),
    SECONDS("seconds", SECS_IN_SEC),
    M("",         SECS_IN_MIN),
    MIN("min",         SECS_IN_MIN),
    MINS("mins",       SECS_IN_MIN),
    MINUTE("minute",   SECS_IN_MIN),
    MINUTES("minutes", SECS_IN_MIN),
    H("",          SECS_IN_HOUR),
    HR("",         SECS_IN_HOUR),
    HRS("",        SECS_IN_HOUR),
    HOUR("hour",   SECS_IN_HOUR),
    HOURS("hours", SECS_IN_HOUR),
    D("",        SECS_IN_DAY),
    DAY("day",   SECS_IN_DAY),
    DAYS("days", SECS_IN_DAY),
    W("",       SECS_IN_WEEK),
    WK("",      SECS_IN_WEEK),
    WKS("",     SECS_IN_WEEK),
    WEEK("",    SECS_IN_WEEK),
    WEEKS("weeks",    SECS_IN_WEEK),
    MON("",       SECS_IN_MONTH),
    MONS("mons",  SECS_IN_MONTH),
    MONTH("month",  SECS_IN_MONTH),
    MONTHS("months",  SECS_IN_MONTH),
    Y("",      SECS_IN_YEAR),
    YR("",     SECS_IN_YEAR),
    YRS("",    SECS_IN_YEAR),
    YEAR("year", SECS_IN_YEAR),
    YEARS("years", SECS_IN_YEAR);

    private final String name;
    private final long factor;

    /**
     * Factors must be positive, which keeps them distinct from the -1 that timeUnit returns for an
     * unknown unit.
     */
    TimeFactor(String name, long factor) { assert name != null; assert factor > 0; this.name = name; this.factor = factor; }
    public String getName() { return name; }
    public long getFactor() { return factor; }
  }

  //-------------------------------------------------------------------------------------------------------------------

  private TimeString() { }

  //-------------------------------------------------------------------------------------------------------------------

  public static long parse(String str) {

    assert str != null;

    long sum = 0;

    int i = 0;
    for(;;) {
      for(; i < str.length() && Character.isWhitespace(str.charAt(i)); i++ ) { }; // cut leading spaces
      int start = i;
      if(i < str.length() && str.charAt(i) == '-') i++; // handle leading minus
      for(; i < str.length() && Character.isDigit(str.charAt(i)); i++) { }; // get digits
      String numberstr = str.substring(start, i);
      // A term with no digits, as for whitespace-only input, "day" or "+1", makes parseInt throw,
      // since only '-' is accepted as a sign. Each term's number must also fit in an int.
      int number = Integer.parseInt(numberstr); // throws NumberFormatException      
      for(; i < str.length() && Character.isWhitespace(str.charAt(i)); i++ ) { };
      // A number with nothing after it counts as seconds and ends parsing, so "90" gives 90 and "1
      // min 30" gives 60 + 30 = 90.
      if(i >= str.length()) 
        { sum += number; return sum; } // no unit given, so it's in seconds
      start = i;
      // The unit ends at the first non-letter, so digits can follow a unit directly without a
      // space and start the next term.
      for(; i < str.length() && Character.isLetter(str.charAt(i)); i++) { }; // get the unit
      String unit = str.substring(start, i);
      long factor = timeUnit(unit);
      if(factor < 0) throw new NumberFormatException("Unrecognized time unit \""+unit+"\"");
      // number is an int but factor is a long, so the product is computed in long arithmetic; "100
      // years" gives 3153600000 and does not wrap.
      sum += number * factor;
      for(; i < str.length() && Character.isWhitespace(str.charAt(i)); i++ ) { };
      // Otherwise the loop returns for the next term. A leftover character that is neither
      // whitespace, letter nor digit leaves that term's number empty, so it throws.
      if(i >= str.length()) break; // end of string?
    }

    return sum;
  }

  //-------------------------------------------------------------------------------------------------------------------

  protected static long timeUnit(String unit) {
    assert unit != null;
    // Names are compared case-insensitively in declaration order and the first match wins, so
    // "Hours" and "HOURS" both give 3600.
    for(TimeFactor tf: TimeFactor.values())
      if(unit.equalsIgnoreCase(tf.getName()))
        return tf.getFactor();
    return -1;
  }

  //-------------------------------------------------------------------------------------------------------------------

}

//---------------------------------------------------------------------------------------------------------------------
