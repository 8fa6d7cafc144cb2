package com.tormeria.lib.util;

/**
 * A TimeString is a string containing a stretch of time described in seconds, minutes, hours, days, weeks, months, and years.
 * This class can translate a time string into an integer, with the assumption that the unit of the integer is seconds.
 * The assumption is made that a minute is precisely 60 seconds, an hour is exactly 60 minutes, a day is exactly 24 hours,
 * a week is exactly 7 days, every month is precisely 30 days long, and every year is precisely 365 days long.
 */
public class TimeString {

    public static final int SECS_IN_SEC =   1;
    public static final int SECS_IN_MIN =  60;
    public static final int SECS_IN_HOUR = SECS_IN_MIN * 60;
    public static final int SECS_IN_DAY =  SECS_IN_HOUR * 24;
    public static final int SECS_IN_WEEK = SECS_IN_DAY  * 7;
    public static final int SECS_IN_MONTH = SECS_IN_DAY * 30;
    /**
     * 365 * 86400 = 31536000, still well within int.
     */
    public static final int SECS_IN_YEAR = SECS_IN_DAY * 365;




    protected enum TimeFactor {
        S    ("s",       1),
        SEC  ("sec",     1),
        SECS ("secs",    1),
        SECOND ("second",1),
        SECONDS("seconds",1),
        M     ("m",      SECS_IN_MIN),
        MIN   ("min",    SECS_IN_MIN),
        MINS  ("mins",   SECS_IN_MIN),
        MINUTE("minute", SECS_IN_MIN),
        MINUTES("minutes",SECS_IN_MIN),
        H     ("h",      SECS_IN_HOUR),
        HR    ("hr",     SECS_IN_HOUR),
        HRS   ("hrs",    SECS_IN_HOUR),
        HOUR  ("hour",   SECS_IN_HOUR),
        HOURS ("hours",   SECS_IN_HOUR),
        D     ("d",      SECS_IN_DAY),
        DAY   ("day",    SECS_IN_DAY),
        DAYS  ("days",    SECS_IN_DAY),
        W     ("w",      SECS_IN_WEEK),
        WK    ("wk",     SECS_IN_WEEK),
        WKS   ("wks",    SECS_IN_WEEK),
        WEEK  ("week",   SECS_IN_WEEK),
        WEEKS ("weeks",    SECS_IN_WEEK),
        MON   ("mon",    SECS_IN_MONTH),
        MONS  ("mons",   SECS_IN_MONTH),
        MONTH ("month",  SECS_IN_MONTH),
        MONTHS("months",    SECS_IN_MONTH),
        Y     ("y",      SECS_IN_YEAR),
        YR    ("yr",     SECS_IN_YEAR),
        YRS   ("yrs",    SECS_IN_YEAR),
        YEAR  ("year",   SECS_IN_YEAR),
        YEARS ("years",   SECS_IN_YEAR),
        ;

        private final String name;
        private final long factor;

        TimeFactor( String name, long factor ) {
            // Checked only when assertions are enabled.
            assert name != null;
            assert factor > 0;

            this.name = name;
            this.factor = factor;
        }

        public String getName() {
            return name;
        }
        public long getFactor() {
            return factor;
        }
    }




    private TimeString() {
    }



    /**
     * Sums number-unit pairs. Each number may carry its own '-', so "1d-22h" is 86400 - 79200 =
     * 7200. Units need no separating whitespace.
     */
    public static long parse(String str) {
        assert str != null;

        long sum = 0;
        int i = 0;
        while (true) {

            // skip whitespace
            while (i < str.length() && Character.isWhitespace(str.charAt(i))) { i++; }

            // attempt to read a number, possibly signed
            int start = i;
            if (i < str.length() && str.charAt(i) == '-') { i++; }
            while (i < str.length() && Character.isDigit(str.charAt(i))) { i++; }
            String numberstr = str.substring(start, i);
            // Throws NumberFormatException when the number is empty: an empty or blank string, a
            // leading unit such as "day", a '+' sign or a lone '-'. Values outside int range also
            // throw.
            int number = Integer.parseInt(numberstr);

            // skip whitespace
            while (i < str.length() && Character.isWhitespace(str.charAt(i))) { i++; }

            // a number without a unit at the end counts as seconds
            if (i >= str.length()) {
                // A trailing bare number counts as seconds, so "5m7" gives 307.
                sum += number;
                break;
            }

            // attempt to read a unit of time; characters that are not letters
            // give an empty unit, which is never recognized.
            start = i;
            while (i < str.length() && Character.isLetter(str.charAt(i))) { i++; }
            String unit = str.substring(start, i);
            // Units match case-insensitively. "m" means minutes, and months need "mon".
            long factor = timeUnit(unit);
            if (factor < 0) {
                throw new NumberFormatException("Unrecognized time unit '" + unit + "'");
            }
            // int times long is computed in long, so 100000 years (100000 * 31536000) does not
            // overflow.
            sum += number * factor;

            // skip whitespace
            while (i < str.length() && Character.isWhitespace(str.charAt(i))) { i++; }

            // stop when there are no characters remaining
            if (i >= str.length()) {
                break;
            }
        }

        return sum;
    }

    protected static long timeUnit(String unit) {
        assert unit != null;

        for (TimeFactor tf : TimeFactor.values()) {
            if (unit.equalsIgnoreCase(tf.getName())) {
                return tf.getFactor();
            }
        }
        // Every factor is positive, so -1 cannot be mistaken for a valid unit.
        return -1;
    }
}
