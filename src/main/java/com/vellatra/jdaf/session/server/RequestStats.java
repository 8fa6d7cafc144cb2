package com.vellatra.jdaf.session.server;

/**
 * Call statistics of one handler operation: number of calls and errors, total, average and last
 * elapsed time in seconds.
 */
public class RequestStats {

    protected String[] names;
    protected long count = 0;
    protected long errorCount = 0;
    protected double elapsedTime = 0;
    protected double lastTime = 0;

    /**
     * @param handler The handler name.
     * @param operation The operation name.
     */
    public RequestStats(String handler, String operation) {
        names = new String[] {handler, operation};
    }

    /**
     * Adds calls.
     *
     * @param elapsed Elapsed time of the calls in seconds.
     * @param count Number of calls.
     * @param errorCount Number of the calls that failed.
     */
    public synchronized void update(double elapsed, long count, long errorCount) {
        this.count += count;
        this.errorCount += errorCount;
        this.elapsedTime += elapsed;
        this.lastTime = elapsed;
    }

    /**
     * The handler name at index 0 and the operation name at index 1.
     */
    public String[] getNames() {
        return names;
    }

    public synchronized long getCount() {
        return count;
    }

    public synchronized long getErrorCount() {
        return errorCount;
    }

    public synchronized double getElapsedTime() {
        return elapsedTime;
    }

    public synchronized double getAvgElapsedTime() {
        return count == 0 ? 0 : elapsedTime / count;
    }

    public synchronized double getLastTime() {
        return lastTime;
    }
}
