package com.vellatra.jdaf.log.server;

import com.vellatra.jdaf.global.JDAFParam;
import com.vellatra.jdaf.log.pub.Log2File;
import com.vellatra.jdaf.log.pub.LogUtil;
import com.vellatra.jdaf.session.server.SessionManager;
import com.vellatra.jdaf.session.server.SessionState;

/**
 * Level numbers here are separate from JdafLogger's: 1 ERROR, 2 HTTP REQUEST, 3 HANDLER REQUEST, 4
 * INFO, 5 DEBUG. A message is written when its level is at most "jdaf.log.level".
 */
public class ServerLog {
    private static final JdafLogger logger = new JdafLogger (ServerLog.class);
    protected static Log2File serverLog = null;
    private static String[] originExcludeFilter;

    static {
        // There are five slots, for indexes 0..4. Level 5 (DEBUG) has no slot, so it can never be
        // filtered.
        originExcludeFilter = new String[5];
    }

    /**
     * Set a exclude filter for different log levels (ERROR, HTTP REQUEST, HANDLER REQUEST, INFO).
     * The filter is the class as name to exclude. Example, "NodeMap"
     * @param level = log level
     *        1 = ERROR
     *        2 = HTTP REQUEST
     *        3 = HANDLER REQUEST
     *        4 = INFO
     * @param filter = a excluded class as name
     * */
    public static void setOriginExcludeFilter(int level, String filter) {
        // An out-of-range level is ignored without any error.
        if (level>=0 && level < originExcludeFilter.length) {
            originExcludeFilter[level] = filter;
        }
    }

    /**
     * Write a information log to the server log-file. Log level INFO (4) is used.
     * @param thisObj  - The calling Java class under execution.
     * @param method  - Java method name
     * @param msg1  - Message part 1
     * @param msg2  - Message part 2
     * @param milisec - Execution time in milliseconds.
     * @param e      - Throwable if a error / exception.
     */
    public static void logInfo(Object thisObj, String method,
                               String msg1, String msg2, long milisec,
                               Throwable e){
        log(4, thisObj, method, msg1, msg2, milisec, e);
    }

    /**
     * Write a error log to the server log-file. Log level ERROR (1) is used.
     * @param thisObj  - The calling Java class under execution.
     * @param method  - Java method name
     * @param msg1  - Message part 1
     * @param msg2  - Message part 2
     */
    public static void logError(Object thisObj, String method,
                              String msg1, String msg2){
        log(1, thisObj, method, msg1, msg2, -1, null);
    }

    public static void logError(Object thisObj, String method,
                                String msg1, String msg2, long milisec){
        log(1, thisObj, method, msg1, msg2, milisec, null);
    }

    public static void logError(Object thisObj, String method,
                                String msg1, String msg2, Throwable e){
        log(1, thisObj, method, msg1, msg2, -1, e);
    }

    public static void logError(Object thisObj, String method,
                                String msg1, String msg2, long milisec,
                                Throwable e){
        log(1, thisObj, method, msg1, msg2, milisec, e);
    }

    /**
     * Write a http request log to the server log-file. Log level HTTP REQUEST (2) is used.
     * @param thisObj  - The calling Java class under execution.
     * @param method  - Java method name
     * @param msg1  - Message part 1
     * @param msg2  - Message part 2
     */
    public static void logHttpRequest(Object thisObj, String method,
                                      String msg1, String msg2){
        log(2, thisObj, method, msg1, msg2, -1, null);
    }

    public static void logHttpRequest(Object thisObj, String method,
                                      String msg1, String msg2, long milisec){
        log(2, thisObj, method, msg1, msg2, milisec, null);
    }

    public static void logHttpRequest(Object thisObj, String method,
                                      String msg1, String msg2, Throwable e){
        log(2, thisObj, method, msg1, msg2, -1, e);
    }

    public static void logHttpRequest(Object thisObj, String method,
                                      String msg1, String msg2, long milisec,
                                      Throwable e){
        log(2, thisObj, method, msg1, msg2, milisec, e);
    }

    /**
     * Write a handler request log to the server log-file. Log level HANDLER REQUEST (3) is used.
     * @param thisObj  - The calling Java class under execution.
     * @param method  - Java method name
     * @param msg1  - Message part 1
     * @param msg2  - Message part 2
     */
    public static void logHandlerRequest(Object thisObj, String method,
                                      String msg1, String msg2){
        log(3, thisObj, method, msg1, msg2, -1, null);
    }

    public static void logHandlerRequest(Object thisObj, String method,
                                      String msg1, String msg2, long milisec){
        log(3, thisObj, method, msg1, msg2, milisec, null);
    }

    public static void logHandlerRequest(Object thisObj, String method,
                                      String msg1, String msg2, Throwable e){
        log(3, thisObj, method, msg1, msg2, -1, e);
    }

    public static void logHandlerRequest(Object thisObj, String method,
                                      String msg1, String msg2, long milisec,
                                      Throwable e){
        log(3, thisObj, method, msg1, msg2, milisec, e);
    }

    /**
     * Write a information log to the server log-file. Log level INFO (4) is used.
     * @param thisObj  - The calling Java class under execution.
     * @param method  - Java method name
     * @param msg1  - Message part 1
     * @param msg2  - Message part 2
     */
    public static void logInfo(Object thisObj, String method,
                               String msg1, String msg2){
        log(4, thisObj, method, msg1, msg2, -1, null);
    }

    public static void logInfo(Object thisObj, String method,
                               String msg1, String msg2, long milisec){
        log(4, thisObj, method, msg1, msg2, milisec, null);
    }

    public static void logInfo(Object thisObj, String method,
                               String msg1, String msg2, Throwable e){
        log(4, thisObj, method, msg1, msg2, -1, e);
    }

    /**
     * Write a debug log to the server log-file. Log level DEBUG (5) is used.
     * @param thisObj  - The calling Java class under execution.
     * @param method  - Java method name
     * @param msg1  - Message part 1
     * @param msg2  - Message part 2
     */
    public static void logDebug(Object thisObj, String method,
                                String msg1, String msg2){
        log(5, thisObj, method, msg1, msg2, -1, null);
    }

    public static void logDebug(Object thisObj, String method,
                                String msg1, String msg2, long milisec){
        log(5, thisObj, method, msg1, msg2, milisec, null);
    }

    public static void logDebug(Object thisObj, String method,
                                String msg1, String msg2, Throwable e){
        log(5, thisObj, method, msg1, msg2, -1, e);
    }

    public static void logDebug(Object thisObj, String method,
                                String msg1, String msg2, long milisec,
                                Throwable e){
        log(5, thisObj, method, msg1, msg2, milisec, e);
    }

    /**
     * Write a log to the server log-file.
     * @param level - log level
     * @param thisObj  - The calling Java class under execution.
     * @param method  - Java method name
     * @param msg1  - Message part 1
     * @param msg2  - Message part 2
     * @param milisec - Execution time in milliseconds.
     * @param e      - Throwable if a error / exception.
     */
    public static void log(int level, Object thisObj, String method, String msg1, String msg2, long milisec, Throwable e){
        try {
            // The threshold is read on every call. The long value is narrowed to int.
            int logLevel = (int)JDAFParam.getLongValue("jdaf.log.level");
            if (logLevel>=level){
                boolean show = true;
                // Exclusion needs a non-null calling object. Calls with a null thisObj always pass
                // the filter.
                if (thisObj != null && level < originExcludeFilter.length && originExcludeFilter[level] != null){
                    // This is a case-insensitive match of the class's simple name against each
                    // comma-separated entry of the filter string. So "NodeMap,Foo" excludes both
                    // classes, and nothing else.
                    show = !isExcluded(originExcludeFilter[level], thisObj.getClass().getSimpleName());
                }
                if (show) {
                    writeLog(level, thisObj, method, msg1, msg2, milisec, e);
                }
            }
        } catch (Exception ex) {}
    }

    /**
     * Clear the log file.
     */
    public void clearLog() {
        synchronized (ServerLog.class) {
            if (serverLog!=null){
                serverLog.clear();
            }
        }
    }

    private static boolean isExcluded(String filter, String name) {
        for (String entry : filter.split(",")) {
            if (entry.trim().length() > 0 && entry.trim().equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Synchronized because the lazy creation and the session, sequence and thread setters on the
     * shared Log2File must not interleave with another thread's write.
     */
    private static synchronized void writeLog(int level, Object thisObj, String method, String msg1, String msg2, long milisec, Throwable e) {
        try {
            if (serverLog == null) {
                String logName = JDAFParam.getStringValue("jdaf.log.serverlog");
                boolean useDate = JDAFParam.getBooleanValue("jdaf.log.usedate");
                // With no name configured, nothing is created. Every later call retries and
                // reports "No serverlog" again.
                if (logName == null || logName.length() <= 0) {
                    logger.error("No serverlog");
                    return;
                }
                // The log is created once, on the first message that passes the level and filter
                // checks.
                serverLog = new Log2File(logName);
                serverLog.useDateInFilename(useDate);
            }

            if (serverLog != null) {
                SessionState sessionState = SessionManager.getInstance().getCurrentSessionState();
                if (sessionState != null){
                    //Set sessionId and sequenceNo for the current request
                    serverLog.setSessionId(""+sessionState.getSessionId());
                    serverLog.setSequenceNo(sessionState.getCallId());
                }
                serverLog.setThreadId(LogUtil.currentThreadString());

                // Build caller string [Object class][separator][method]
                String caller = method;
                if (thisObj!=null && method != null) {
                    caller = LogUtil.stripPackage(thisObj.getClass().getName())+"."+method;
                }
                else if (thisObj!=null){
                    caller = LogUtil.stripPackage(thisObj.getClass().getName());
                } else if (method != null) {
                    caller = method;
                }
                else {
                    caller = "";
                }

                // A negative milisec means no execution time. The -1 overloads use that to select
                // a write variant without a time.
                if (e != null && milisec>=0){
                    serverLog.write(level, caller,msg1,msg2,milisec,e);
                } else if (e != null && milisec<0){
                    serverLog.write(level, caller,msg1,msg2,e);
                } else if (e == null && milisec>=0){
                    serverLog.write(level, caller,msg1,msg2,milisec);
                } else {
                    serverLog.write(level, caller,msg1,msg2);
                }
            }
        }
        catch (Throwable ex){
            // Failures while writing are reported through JdafLogger, never to the caller.
            logger.error("Serverlog error: "+ex.toString());
        }
    }

    public static synchronized Log2File getServerLog(){
        return serverLog;
    }
}
