/*
 * Forwards every LogInterface call to a replaceable target and drops the call when the target is
 * null, so callers can keep one reference while setLog swaps the underlying log.
 */
package com.vellatra.jdaf.log.pub;

public class LogProxy implements LogInterface
{
  protected LogInterface log = null;

  public LogProxy(LogInterface log)
  {
    this.log = log;
  }

  public void setLog(LogInterface log)
  {
    this.log = log;
  }

  public LogInterface getLog()
  {
    return log;
  }

  @Override
  public void setThreadId(String threadId)
  {
    if (log != null)
      log.setThreadId(threadId);
  }

  @Override
  public void setSessionId(String profileId)
  {
    if (log != null)
      log.setSessionId(profileId);
  }

  @Override
  public void setSequenceNo(long callId)
  {
    if (log != null)
      log.setSequenceNo(callId);
  }

  @Override
  public void write(int level, String msg1, String msg2, String msg3)
  {
    if (log != null)
      log.write(level, msg1, msg2, msg3);
  }

  @Override
  public void write(int level, String msg1, String msg2, String msg3, Throwable e)
  {
    if (log != null)
      log.write(level, msg1, msg2, msg3, e);
  }

  @Override
  public void write(int level, String msg1, String msg2, String msg3, long durationInMilliSec)
  {
    if (log != null)
      log.write(level, msg1, msg2, msg3, durationInMilliSec);
  }

  @Override
  public void write(int level, String msg1, String msg2, String msg3, long durationInMilliSec, Throwable e)
  {
    if (log != null)
      log.write(level, msg1, msg2, msg3, durationInMilliSec, e);
  }

  /**
   * Goes through this object's own setters and shorter write rather than the target's
   * nine-argument write, so a subclass's overrides of those methods are used.
   */
  @Override
  public void write(int level, String sessionId, long sequenceNo, String threadId, String msg1, String msg2,
      String msg3, long durationInMilliSec, Throwable e)
  {
    setSessionId(sessionId);
    setSequenceNo(sequenceNo);
    setThreadId(threadId);
    // The setters above already passed the ids to the target, so the shorter write is enough.
    write(level, msg1, msg2, msg3, durationInMilliSec, e);
  }

  /**
   * Tom logg
   *
   */
  @Override
  public void clear()
  {
    // With no target, clearing does nothing.
    if (log != null)
      log.clear();
  }

}
