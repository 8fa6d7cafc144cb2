/*
 * Runs as a background thread that periodically asks the JVM's thread management bean for
 * deadlocked threads and logs their locks. isDeadlockDetected reflects the latest check and can be
 * read from other threads. The loop ends after a set number of checks have found a deadlock, or
 * when the thread is interrupted.
 */
package com.vellatra.cbinfo.util;

import com.vellatra.jdaf.global.StringUtil;
import com.vellatra.jdaf.log.server.JdafLogger;

import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;

public class DeadlockDetector extends Thread
{
   public static final JdafLogger logger = new JdafLogger(DeadlockDetector.class, "DeadlockDetector");

   private volatile long sleepInMillis = 0;
   private long maxLocks               = 10;
   /**
    * Counts checks that found a deadlock; a deadlock that persists is counted again on each check.
    */
   private long lockCount              = 0;
   
   private volatile boolean deadlockDetected = false;
   
   public boolean isDeadlockDetected()
   {
      return this.deadlockDetected;
   }

   
   public DeadlockDetector(long sleepInSeconds, long maxLocks)
   {
      this.sleepInMillis = 1000 * sleepInSeconds;
      this.maxLocks = maxLocks;
   }

   @Override
   public void run()
   {
      synchronized (this)
      {
         ThreadMXBean bean = ManagementFactory.getThreadMXBean();

         try
         {
            do
            {
               // wait releases this monitor while pausing, so another thread can notify it to
               // trigger an early check; a period of 0 waits until notified.
               wait(this.sleepInMillis);
               long startTime = System.currentTimeMillis();
               long[] threadIds = bean.findDeadlockedThreads(); // Returns null if no threads are deadlocked.

               if (threadIds != null)
               {
                  lockCount++;
                  showDeadlock(bean, threadIds);
                  deadlockDetected = true; 
               }
               else
               {
                  long millis = System.currentTimeMillis() - startTime;
                  logger.info("No deadlocks detected (" + millis + " millis)");
                  deadlockDetected = false; 
               }
            } while (lockCount < maxLocks);

            logger.info("DeadlockDetector thread stopped because maxlocks ('" + maxLocks + ")' exceeded");
         }
         catch (InterruptedException ex)
         {
            logger.info("DeadlockDetector thread stopped because of an interrupt: " + ex.getMessage());
         }
      }
   }
   
   private void showDeadlock(ThreadMXBean bean, long[] threadIds)
   {
      // get info about the locks
      ThreadInfo[] infos = bean.getThreadInfo(threadIds, true, true);

      for (ThreadInfo info : infos)
      {
         logger.error("DEADLOCK: " + StringUtil.replaceWhiteSpace(info.toString()));

         for (LockInfo li : info.getLockedSynchronizers())
         {
            logger.error("Locked synchronizer: " + StringUtil.replaceWhiteSpace(li.toString()));
         }

         MonitorInfo[] monitors = info.getLockedMonitors();
         int count = monitors.length;

         for (int i = 0; i < count; ++i)
         {
            LockInfo li = monitors[i];
            logger.error("Locked monitor: " + StringUtil.replaceWhiteSpace(li.toString()));
         }
      }
   }
}
