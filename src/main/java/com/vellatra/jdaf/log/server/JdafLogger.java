/*
 * Static logging facility with per-class instances that carry a module name; every instance and
 * static overload ends in log(level, module, message). That method keeps a level only if it is at
 * or below getLogLevel, counts it in stats, and formats timestamp, padded thread column,
 * six-character level label, padded module column and message. logout then writes the line to the
 * shared stream ps, which is System.out until setLogfilePathAndPrefix is called. After that it
 * opens a dated file and switches to a new one after each local midnight. Column widths, counters,
 * the stream and the roll time are static state shared by all instances and threads.
 */
package com.vellatra.jdaf.log.server;

import com.vellatra.cbinfo.global.CBInfoParam;
import com.vellatra.jdaf.global.JDAFParam;
import com.tormeria.lib.util.StringUtils;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * SpatialMap log service abstraction.  Exposes the most common of the methods used by Log4j.  It is built to be customizable for any environment, but will
 * always log to stdout as a fallback.
 * Logging is limited to the following levels.  They define when max level to log and also which method to use for logging:
 <UL>
 <LI>TEST</li>
 <LI>FATAL</li>
 <LI>CRITICAL</li>
 <LI>SEVERE</li>
 <LI>ERROR</li>
 <LI>WARNING</li>
 <LI>CAUTION</li>
 <LI>NOTICE</li>
 <LI>INFO</li>
 <LI>VERBOSE</li>
 <LI>DEBUG</li>
 <LI>TRACE</li>
 </UL>
 <P>
 * A combination of text, <a href="http://www.iso.ch/iso/en/prods-services/popstds/datesandtime.html">ISO8601</a> timestamp,
 * log level and real-time call stats can be traced at any time.  A default format of "<TIMESTAMP>{<TID>}<LEVEL>[<CLASSNAME>]<MSG>"
 * is provided in the default implementation.
 * <P>
 *
 */
public class JdafLogger {
    // Log levels used.
    public final static int TEST = 0;
    /**
     * Lower numbers are more severe; a message passes when its level is at or below the current
     * log level.
     */
    public final static int FATAL = 1;
    public final static int CRITICAL = 2;
    public final static int SEVERE = 3;
    public final static int ERROR = 4;
    public final static int WARNING = 5;
    public final static int CAUTION = 6;
    public final static int NOTICE = 7;
    public final static int INFO = 8;
    public final static int VERBOSE = 9;
    public final static int DEBUG = 10;
    public final static int TRACE = 11;

    // Special case adjustment constants
    final static protected int MAXMAXTHREADFIELD = 20;
    final static protected int MAXMAXMODULEFIELD = 15;

    // Clock Formatter
    final static protected SimpleDateFormat iso8601millis = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    public final static SimpleDateFormat iso8601date = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Indexed by the level constants; every label is six characters wide so the columns after it
     * line up.
     */
    final static protected String[] levels = new String[]{
            "TEST  ","FATAL ","CRITIC","SEVERE","ERROR ","WARN  ","CAUTIO","NOTICE","INFO  ","VRBOSE","DEBUG ","TRACE "};
    final static protected String[] fulllevels = new String[]{
            "TEST","FATAL","CRITICAL","SEVERE","ERROR","WARNING","CAUTION","NOTICE","INFO","VERBOSE","DEBUG","TRACE"};

    final protected String module;
    final protected Class<?> clazz;

    /**
     * One hit counter per level, incremented under a lock on the array itself.
     */
    final static protected long[] stats = new long[levels.length];
    static protected PrintStream ps = System.out;
    /**
     * The thread column starts at 14 characters ("{TP-Processor19}" is 16 characters, minus the 2
     * braces) and grows only up to MAXMAXTHREADFIELD.
     */
    static protected int maxthreadfield = "{TP-Processor19}".length() - 2;
    static protected int maxmodulefield = 0;
    /**
     * Long.MAX_VALUE means logout never rolls, so output stays on System.out until a file prefix
     * is set.
     */
    static protected long rollLogTime = Long.MAX_VALUE;
    static protected String pathandprefix = null;
    /**
     * When true, logout drops every line, but log still increments stats first.
     */
    static protected boolean suppressLogging = false;


    public JdafLogger(Class<?> clazz) {
        assert clazz != null : "Null parameter not allowed";
        this.clazz = clazz;
        // Keeps the text after the last '.', so com.x.Foo becomes "Foo" and a nested class keeps
        // its "Outer$Inner" form.
        module = JdafLogger.getClassName(clazz.getName());
    }

    public JdafLogger(Class<?> clazz, String module) {
        assert clazz != null : "Null parameter not allowed";
        assert module != null : "Null parameter not allowed";
        this.clazz = clazz;
        this.module = module;
    }

    public static void setLogfilePathAndPrefix(String pathandprefix) {
        JdafLogger.pathandprefix = pathandprefix;
        // A roll time of 0 is always in the past, so the next logout closes the current stream and
        // opens prefix + yyyy-MM-dd + ".log".
        rollLogTime = 0L; // force when next call
    }

    public boolean isTraceEnabled() {
        // getLogLevel always returns TRACE, so this check and the other enabled checks are true
        // for every defined level.
        return getLogLevel() >= TRACE;
    }
    public boolean isDebugEnabled() {
        return getLogLevel() >= DEBUG;
    }
    public boolean isVerboseEnabled() {
        return getLogLevel() >= VERBOSE;
    }
    public boolean isInfoEnabled() {
        return getLogLevel() >= INFO;
    }
    public boolean isEnabledFor(int level) {
        return getLogLevel() >= level;
    }

    public void test(final Object message) {
        log(TEST, message);
    }
    public void trace(final Object message) {
        log(TRACE, message);
    }
    public void debug(final Object message) {
        log(DEBUG, message);
    }
    public void verbose(final Object message) {
        log(VERBOSE, message);
    }
    public void info(final Object message) {
        log(INFO, message);
    }
    public void notice(final Object message) {
        log(NOTICE, message);
    }
    public void caution(final Object message) {
        log(CAUTION, message);
    }
    public void warn(final Object message) {
        log(WARNING, message);
    }
    public void error(final Object message) {
        log(ERROR, message);
    }
    public void severe(final Object message) {
        log(SEVERE, message);
    }
    public void critical(final Object message) {
        log(CRITICAL, message);
    }
    public void fatal(final Object message) {
        log(FATAL, message);
    }

    public void trace(final Throwable e) {
        log(TRACE, e);
    }
    public void debug(final Throwable e) {
        log(DEBUG, e);
    }
    public void verbose(final Throwable e) {
        log(VERBOSE, e);
    }
    public void info(final Throwable e) {
        log(INFO, e);
    }
    public void notice(final Throwable e) {
        log(NOTICE, e);
    }
    public void warn(final Throwable e) {
        log(WARNING, e);
    }
    public void caution(final Throwable e) {
        log(CAUTION, e);
    }
    public void error(final Throwable e) {
        log(ERROR, e);
    }
    public void severe(final Throwable e) {
        log(SEVERE, e);
    }
    public void critical(final Throwable e) {
        log(CRITICAL, e);
    }
    public void fatal(final Throwable e) {
        log(FATAL, e);
    }

    public void trace(final Object message, final Throwable e) {
        log(TRACE, message, e);
    }
    public void debug(final Object message, final Throwable e) {
        log(DEBUG, message, e);
    }
    public void verbose(final Object message, final Throwable e) {
        log(VERBOSE, message, e);
    }
    public void info(final Object message, final Throwable e) {
        log(INFO, message, e);
    }
    public void notice(final Object message, final Throwable e) {
        log(NOTICE, message, e);
    }
    public void caution(final Object message, final Throwable e) {
        log(CAUTION, message, e);
    }
    public void warn(final Object message, final Throwable e) {
        log(WARNING, message, e);
    }
    public void error(final Object message, final Throwable e) {
        log(ERROR, message, e);
    }
    public void severe(final Object message, final Throwable e) {
        log(SEVERE, message, e);
    }
    public void critical(final Object message, final Throwable e) {
        log(CRITICAL, message, e);
    }
    public void fatal(final Object message, final Throwable e) {
        log(FATAL, message, e);
    }

    public void log(final int level, Throwable e) {
        // The whole message is the stack trace text produced by StringUtils.
        log(level, StringUtils.stackTraceToString(e));
    }

    public void log(final int level, Object o, Throwable e) {
        // The object's text and the stack trace are joined with a newline into one logged message.
        log(level, o.toString() + '\n' + StringUtils.stackTraceToString(e));
    }

    public void log(final int level, final Object message) {
        log(level,module, message.toString());
    }

    public static void log(final int level,  final String module, final Object message) {
        // Assertions run only with -ea; without them a level above TRACE fails the check below,
        // while a negative level throws ArrayIndexOutOfBoundsException at stats.
        assert (level >= 0 && level < levels.length) : "Log level "+level+" is out of bounds";

        if (level <= JdafLogger.getLogLevel()) {
            synchronized (stats) {
                stats[level]++;
            }
            // For thread "main" and module "Foo" the line reads: timestamp, "{main}" plus 10
            // spaces, "INFO  ", "[Foo]", message.
            JdafLogger.logout(iso8601millis(System.currentTimeMillis()) + ' ' + threadField(Thread.currentThread().getName()) + ' ' + levels[level] + ' ' + moduleField(module) + ' ' + message);
        }
    }

    public static void log(final Class<?> clazz, final int level, final Object message) {
        JdafLogger.log(level,JdafLogger.getClassName(clazz.getName()), message);
    }

    public static void log(final String module, final int level, final Object message) {
        JdafLogger.log(level,module, message);
    }

    public static void suppressLogging(boolean suppress) {
        JdafLogger.suppressLogging = suppress;
    }

    public static long[] getStats() {
        // Returns a copy, so callers cannot change the live counters.
        return Arrays.copyOf(stats, stats.length);
    }

    public static boolean isVerbose() {
        // Debug mode implies verbose mode.
        return JDAFParam.getInstance().getLocalBooleanValue("jdaf.verbose") || isDebug();
    }
    private static boolean isDebug() { return JDAFParam.getInstance().getLocalBooleanValue("jdaf.debug"); }
    private static boolean isDev() { return JDAFParam.getInstance().getLocalBooleanValue("jdaf.dev"); }


    public void ifverbose(Object message) {
        if (isVerbose()) {
            verbose(message);
        }
    }

    public void ifdev(Object message) {
        if (isDev()) {
            // Logs at TRACE level when the local "jdaf.dev" flag is set.
            trace(message);
        }
    }

    public void ifdebug(Object message) {
        if (isDebug()) {
            debug(message);
        }
    }

    public static String getSymbolicLogLevel(int level){
        // Indexes fulllevels directly, so a level outside 0 to 11 throws
        // ArrayIndexOutOfBoundsException.
        return fulllevels[level];
    }

    protected static void logout(String line) {
        if (!suppressLogging) {
            final long now = System.currentTimeMillis();
            // The roll time is checked once without the lock so that ordinary writes skip
            // synchronization, and checked again inside because another thread may already have
            // rolled the file.
            if (now > rollLogTime) // avoid entering synchronization block unless potentially needed
            {
                synchronized (JdafLogger.class) {
                    if (now > rollLogTime) { // possibly changed while waiting for lock acquisition
                        if (ps != System.out) {
                            // System.out is never closed; only a previously opened log file is.
                            ps.close();
                        }
                        String filename = pathandprefix + iso8601date(now) + ".log";
                        try {
                            ps = new PrintStream(new FileOutputStream(filename, true));
                        } catch (FileNotFoundException fnfe) {
                            System.out.println(iso8601millis(now) + " SEVERE  Unable to open SpatialMap stdout log file '" + filename + "'");
                            // If the file cannot be opened, output falls back to stdout, and the
                            // roll time below still advances, so the next attempt to open a file
                            // comes after the next midnight.
                            ps = System.out;
                        }
                        Calendar date = new GregorianCalendar();
                        date.setTimeInMillis(now);
                        // The calendar is lenient, so hour 24 carries into 00:00:00.000 of the
                        // following day in the default time zone.
                        date.set(Calendar.HOUR_OF_DAY, 24);
                        date.set(Calendar.MINUTE, 0);
                        date.set(Calendar.SECOND, 0);
                        date.set(Calendar.MILLISECOND, 0);
                        rollLogTime = date.getTimeInMillis();
                    }
                }
            }
            synchronized (JdafLogger.class) {
                // Writing under the same lock as the roll keeps lines from different threads whole
                // and stops ps from being swapped in the middle of a write.
                ps.println(line);
            }
            // When logging to a file, each line can also be echoed to stdout if the
            // dev.cbinfo.logging.stdout parameter is set.
            if (ps != System.out && CBInfoParam.getBooleanValue("dev.cbinfo.logging.stdout")) {
                System.out.println(line);
            }
        }
    }

    // Everything up to TRACE is logged
    private static int getLogLevel() {
        // This is the only filter that log checks, and it always returns TRACE.
        return TRACE;
    }
    private static String threadField(String threadname) {
        // Widths only grow, so columns stay aligned after the first long name. A 25-character name
        // is cut to 17 characters plus "...", 20 in all.
        if (threadname.length() <= MAXMAXTHREADFIELD) {
            if (threadname.length() > maxthreadfield) {
                maxthreadfield = threadname.length();
            }
        } else {
            threadname = threadname.substring(0, MAXMAXTHREADFIELD - 3) + "...";
        }
        // This is 0 or more: a name at most 20 characters long has already raised maxthreadfield
        // to at least its length, and a truncated name is exactly 20.
        int padding = maxthreadfield - threadname.length();
        StringBuilder sb = new StringBuilder(Math.max(threadname.length(), maxthreadfield) + 2);
        sb.append('{');
        sb.append(threadname);
        sb.append('}');
        while (padding > 0) {
            sb.append(' ');
            padding--;
        }
        return sb.toString();
    }

    private static String moduleField(String module) {
        // Module names longer than MAXMAXMODULEFIELD are not truncated; they get no padding and do
        // not widen the column.
        if (module.length() <= MAXMAXMODULEFIELD) {
            if (module.length() > maxmodulefield) {
                maxmodulefield = module.length();
            }
        }
        // For a long module name this is negative, and the loop below then adds nothing.
        int padding = maxmodulefield - module.length();
        StringBuilder sb = new StringBuilder(Math.max(module.length(), maxmodulefield) + 2);
        sb.append('[');
        sb.append(module);
        sb.append(']');
        while (padding > 0) {
            sb.append(' ');
            padding--;
        }
        return sb.toString();
    }

    private static String getClassName(String pkge) {
        assert pkge != null : "Null parameter not allowed";
        int idx = pkge.lastIndexOf('.');
        // A name with no dot, or whose only dot is at index 0, is returned unchanged.
        if (idx > 0) {
            return pkge.substring(idx + 1);
        } else {
            return pkge;
        }
    }

    public static String iso8601date(long millis) {
        // The lock serializes use of the shared formatter; the date is in the default time zone.
        synchronized (iso8601date) {
            return iso8601date.format(new Date(millis));
        }
    }

    public static String iso8601millis(long millis) {
        // The timestamp is in the default time zone and has no zone offset.
        synchronized (iso8601millis) {
            return iso8601millis.format(new Date(millis));
        }
    }
}
