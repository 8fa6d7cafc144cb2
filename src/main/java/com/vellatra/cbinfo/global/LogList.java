/*
 * Keeps a ring of log descriptors whose filenames rotate through maxLog numbered slots. newLog
 * advances current and stores a fresh Log, the getters read slots, and getLogIndex lists the
 * filled slots newest first using the shared count and current fields.
 */
package com.vellatra.cbinfo.global;

import java.io.File;
import java.sql.Timestamp;

public class LogList {

    public int maxLog = 100;
    private int count = 0;
    private int current = -1;
    private String dir = "";
    private String name = "xmllog";
    private String ext =  ".xml";

    Log[] logs = new Log[100];

    public LogList(String dir, String name, String ext, int max) {
        this.dir = dir;
        this.name = name;
        this.ext = ext;
        maxLog = max;
        // The array never has fewer than 100 slots, so every index below max fits.
        logs = new Log[Math.max(max, logs.length)];
    }

    public Log newLog() {

        if (count < maxLog) {
            count++;
        }
        // With maxLog 3 the slots run 0, 1, 2, 0, so the fourth log reuses the "_0" filename and
        // replaces that entry.
        current = ++current % maxLog;

        String filename = dir + File.separator + name + "_" + current + ext;

        Log log = new Log(filename);
        logs[current] = log;

        return log;
    }

    public Log getCurrentLog() {
        if (current < 0) {
            return null;
        }
        return logs[current];
    }

    public Log getLog(int index) {
        if (index >= 0 && index < maxLog) {
            return logs[index];
        }
        return null;
    }

    /**
     * Returns the index of the logs in right order
     */
    public int[] getLogIndex() {
        // Walks back from current over count slots, wrapping to maxLog - 1. With maxLog 3 after
        // five newLog calls, current is 1 and the result is {1, 0, 2}.
        if (count == 0) {
            return null;
        }
        int n = 0;
        int[] index = new int[count];

        int cur = current;

        for (int i = count-1; i >= 0; i--) {
            index[n++] = cur;
            cur--;
            if (cur < 0) {
                cur = maxLog - 1;
            }
        }

        return index;
    }


    /**
     * A close time of 0 marks the log open, and newLog never closes the log it replaces.
     */
    public class Log {

        private String filename = null;
        private long openTimestamp = System.currentTimeMillis();
        private long closeTimestamp = 0;

        public Log(String filename) {
            this.filename = filename;
        }

        public String getFilename() {
            return filename;
        }

        public void close() {
            closeTimestamp = System.currentTimeMillis();
        }

        public Timestamp getCloseTimestamp() {
            if (closeTimestamp == 0) {
                return null;
            }
            return new Timestamp(closeTimestamp);
        }

        public Timestamp getOpenTimestamp() {
            return new Timestamp(openTimestamp);
        }

        public boolean isOpen() {
            return closeTimestamp == 0;
        }

    }

    public String getDir() {
        return dir;
    }

    public void setDir(String dir) {
        this.dir = dir;
    }

}
