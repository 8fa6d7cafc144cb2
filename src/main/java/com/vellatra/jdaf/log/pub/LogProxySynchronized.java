/*
 * Delegates like LogProxy, but every method holds the proxy's lock, so calls from different
 * threads reach the target one at a time and setLog cannot swap the target during a call. The
 * nine-argument write runs its setters and write while holding the lock. Another thread's call
 * through this proxy therefore cannot come between setting the ids and writing the entry. The lock
 * is reentrant, so those nested synchronized calls do not block.
 */
package com.vellatra.jdaf.log.pub;

public class LogProxySynchronized extends LogProxy
{

  public LogProxySynchronized(LogInterface log)
  {
    super(log);
  }

  @Override
  public synchronized void setLog(LogInterface log)
  {
    super.setLog(log);
  }

  @Override
  public synchronized LogInterface getLog()
  {
    return super.getLog();
  }

  @Override
  public synchronized void setThreadId(String threadId)
  {
    super.setThreadId(threadId);
  }

  @Override
  public synchronized void setSessionId(String sessionId)
  {
    super.setSessionId(sessionId);
  }

  @Override
  public synchronized void setSequenceNo(long callId)
  {
    super.setSequenceNo(callId);
  }

  @Override
  public synchronized void write(int level, String msg1, String msg2, String msg3)
  {
    super.write(level, msg1, msg2, msg3);
  }

  @Override
  public synchronized void write(int level, String msg1, String msg2, String msg3, Throwable e)
  {
    super.write(level, msg1, msg2, msg3, e);
  }

  @Override
  public synchronized void write(int level, String msg1, String msg2, String msg3, long durationInMilliSec)
  {
    super.write(level, msg1, msg2, msg3, durationInMilliSec);
  }

  @Override
  public synchronized void write(int level, String msg1, String msg2, String msg3, long durationInMilliSec,
      Throwable e)
  {
    super.write(level, msg1, msg2, msg3, durationInMilliSec, e);
  }

  @Override
  public synchronized void write(int level, String sessionId, long callId, String threadId, String msg1, String msg2,
      String msg3, long durationInMilliSec, Throwable e)
  {
    super.write(level, sessionId, callId, threadId, msg1, msg2, msg3, durationInMilliSec, e);
  }

  /**
   * Tom logg
   *
   */
  @Override
  public synchronized void clear()
  {
    super.clear();
  }

}
