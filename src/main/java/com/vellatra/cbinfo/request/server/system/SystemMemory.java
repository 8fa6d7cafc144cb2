/*
 * Reports JVM and session statistics as a Category/Value table. It covers the JDAF session count
 * and the memory figures from SessionManager, each divided by 1024 to match their kB labels. It
 * also gives the processor count and the number of active threads across the whole thread-group
 * tree.
 */
package com.vellatra.cbinfo.request.server.system;

import com.vellatra.cbinfo.servlet.adminservlet.RowListUtils;
import com.vellatra.jdaf.log.server.JdafLogger;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vellatra.jdaf.request.pub.SimpleRequest;
import com.vellatra.jdaf.session.server.SessionManager;

public class SystemMemory  extends SystemRequest
{
    public PCollection execute(SimpleRequest req) throws Exception
    { 

        int sessions    = SessionManager.getInstance().getSessions().size();
        int activecount = 0;
        try {
            ThreadGroup tg = Thread.currentThread().getThreadGroup();
            // Climbing to the root group, whose parent is null, makes activeCount estimate threads
            // across all groups rather than only the calling thread's own group.
            for (;tg.getParent() != null;){
                tg = tg.getParent();
            }
            activecount = tg.activeCount();
        } catch (Exception e) { 
            (new JdafLogger(SystemMemory.class)).error(e);			
            // On failure the exception is logged and the count is reported as -1, so the table is
            // still returned.
            activecount = -1;
        }
        ColumnMetadata cm[] = new ColumnMetadata[2];
        cm[0] = new ColumnMetadata ("Category",    5);
        cm[1] = new ColumnMetadata ("Value",       4);
            
        RowMetadata rm = new RowMetadata("Memory", cm);
        RowList rl     = rm.createRowList();
            
        RowListUtils.addRow(rl,"JDAF sessions",sessions);
        // Each figure is divided by 1024L in long arithmetic; for example 5,242,880 shows as 5120,
        // and any remainder is truncated.
        RowListUtils.addRow(rl,"memUsage (allocated memory in use, kB)",       SessionManager.memUsage()/1024L);
        RowListUtils.addRow(rl,"freeMem  (allocated memory not in use, kB)",   SessionManager.freeMem()/1024L);
        RowListUtils.addRow(rl,"totalMem (allocated memory, kB)",              SessionManager.totalMem()/1024L);
        RowListUtils.addRow(rl,"maxMem   (allocation limit, kB)",              SessionManager.maxMem()/1024L);
        RowListUtils.addRow(rl,"peakMem  (max memUsage, kB)",                  SessionManager.peakMem()/1024L);
        RowListUtils.addRow(rl,"Available processors",                         SessionManager.availableProcessors());
        RowListUtils.addRow(rl,"Active thread count",                          activecount);

        return rl;
    }
}
