package com.vellatra.jdaf.servlet;

import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;

import java.util.Iterator;
import java.util.TreeMap;

/**
 * Request statistics of the servlets of an application (kept in the servlet context under
 * "jdaf.stats"): number of requests, total and last elapsed time, and the errors by exception
 * class with their count and elapsed time.
 */
public class ServletStats {

    protected long count = 0;
    protected long elapsed = 0;
    protected long lastElapsed = 0;
    protected long errorCount = 0;
    protected final TreeMap<String, long[]> errors = new TreeMap<String, long[]>();

    public ServletStats() {
    }

    /**
     * Counts a request.
     *
     * @param elapsed Elapsed time in milliseconds.
     */
    public synchronized void update(long elapsed) {
        count++;
        this.elapsed += elapsed;
        lastElapsed = elapsed;
    }

    /**
     * Counts an error of a request (the request itself is counted by update).
     *
     * @param error The name of the error (the exception class).
     * @param elapsed Elapsed time in milliseconds.
     */
    public synchronized void updateError(String error, long elapsed) {
        errorCount++;
        long[] e = errors.get(error);
        if (e == null) {
            e = new long[2];
            errors.put(error, e);
        }
        e[0]++;
        e[1] += elapsed;
    }

    public synchronized long getCount() {
        return count;
    }

    public synchronized long getErrorCount() {
        return errorCount;
    }

    /**
     * The statistics as rows of category, count and elapsed seconds: the requests, then each
     * error.
     */
    public synchronized RowList toRowList() {
        ColumnMetadata[] cm = {
            new ColumnMetadata("Category", 5),
            new ColumnMetadata("Count", 4),
            new ColumnMetadata("Elapsedtime", 2),
            new ColumnMetadata("Lasttime", 2)
        };
        RowList rl = new RowMetadata("servletstats", cm).createRowList();
        Row r = rl.createRow();
        r.column(0).set("Requests");
        r.column(1).set(count);
        r.column(2).set(elapsed / 1000.0);
        r.column(3).set(lastElapsed / 1000.0);
        for (Iterator<String> it = errors.keySet().iterator(); it.hasNext();) {
            String name = it.next();
            long[] e = errors.get(name);
            r = rl.createRow();
            r.column(0).set("Error " + name);
            r.column(1).set(e[0]);
            r.column(2).set(e[1] / 1000.0);
        }
        return rl;
    }
}
