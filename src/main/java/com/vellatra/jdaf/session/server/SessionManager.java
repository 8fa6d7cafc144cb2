package com.vellatra.jdaf.session.server;

import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;

import java.sql.Timestamp;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * Keeps the JDAF sessions of this server, the session of the running call of each thread, the
 * request statistics and the memory figures.
 */
public class SessionManager {

    private static SessionManager instance = null;
    private static long peakMem = 0;

    private int lastSessionId = 0;
    private final TreeMap<Integer, SessionState> sessions = new TreeMap<Integer, SessionState>();
    private final TreeMap<String, RequestStats> stats = new TreeMap<String, RequestStats>();
    private final ThreadLocal<SessionState> current = new ThreadLocal<SessionState>();

    public static synchronized SessionManager getInstance() {
        if (instance == null)
            instance = new SessionManager();
        return instance;
    }

    /**
     * Registers a session and returns its new id.
     */
    public synchronized int addSession(SessionState ses) {
        lastSessionId++;
        sessions.put(lastSessionId, ses);
        return lastSessionId;
    }

    public synchronized SessionState getSession(int sessionId) {
        return sessions.get(sessionId);
    }

    public synchronized void removeSession(int sessionId) {
        sessions.remove(sessionId);
    }

    /**
     * The session of the call running in this thread, or null.
     */
    public SessionState getCurrentSessionState() {
        return current.get();
    }

    public void setCurrentSessionState(SessionState ses) {
        if (ses == null)
            current.remove();
        else
            current.set(ses);
    }

    /**
     * Adds calls to the statistics of a handler operation.
     *
     * @param elapsed Elapsed time in seconds.
     */
    public void updateRequestStat(String handler, String operation, double elapsed, long count, long errorCount) {
        RequestStats s;
        synchronized (stats) {
            String key = handler + "\u0000" + operation;
            s = stats.get(key);
            if (s == null) {
                s = new RequestStats(handler, operation);
                stats.put(key, s);
            }
        }
        s.update(elapsed, count, errorCount);
        memUsage();
    }

    /**
     * The statistics of each handler operation, sorted by handler and operation.
     */
    public RequestStats[] getStats() {
        synchronized (stats) {
            return stats.values().toArray(new RequestStats[stats.size()]);
        }
    }

    public void resetStats() {
        synchronized (stats) {
            stats.clear();
        }
    }

    /**
     * Lists the sessions: id, number of calls, creation time, last call time and the running
     * request (empty when idle).
     */
    public synchronized RowList getSessions() {
        ColumnMetadata[] cm = {
            new ColumnMetadata("Sessionid", 4),
            new ColumnMetadata("Calls", 4),
            new ColumnMetadata("Created", 6),
            new ColumnMetadata("Lastused", 6),
            new ColumnMetadata("Request", 5)
        };
        RowList rl = new RowMetadata("sessions", cm).createRowList();
        for (Iterator<SessionState> it = sessions.values().iterator(); it.hasNext();) {
            SessionState ses = it.next();
            Row r = rl.createRow();
            String req = ses.getCurrentRequest();
            r.column(0).set(ses.getSessionId());
            r.column(1).set(ses.getCallId());
            r.column(2).set(new Timestamp(ses.getCreateTime()));
            r.column(3).set(new Timestamp(ses.getLastTime()));
            r.column(4).set(req == null ? "" : req);
        }
        return rl;
    }

    /**
     * Memory in use, in bytes. Also updates the peak.
     */
    public static long memUsage() {
        Runtime rt = Runtime.getRuntime();
        long used = rt.totalMemory() - rt.freeMemory();
        synchronized (SessionManager.class) {
            if (used > peakMem)
                peakMem = used;
        }
        return used;
    }

    public static long freeMem() {
        return Runtime.getRuntime().freeMemory();
    }

    public static long totalMem() {
        return Runtime.getRuntime().totalMemory();
    }

    public static long maxMem() {
        return Runtime.getRuntime().maxMemory();
    }

    /**
     * The highest memory use seen, in bytes.
     */
    public static long peakMem() {
        memUsage();
        synchronized (SessionManager.class) {
            return peakMem;
        }
    }

    public static int availableProcessors() {
        return Runtime.getRuntime().availableProcessors();
    }
}
