/*
 * Contract shared by the log writers and the proxies: set the ids that stamp later entries, write
 * an entry with an optional duration and throwable, write with explicit ids, and clear the log.
 */
package com.vellatra.jdaf.log.pub;

public interface LogInterface
{
  void setSessionId(String sessionId);

  void setSequenceNo(long sequenceNo);

  void setThreadId(String threadId);

  void write(int level, String msg1, String msg2, String msg3);

  void write(int level, String msg1, String msg2, String msg3, long durationInMilliSec);

  void write(int level, String msg1, String msg2, String msg3, Throwable e);

  void write(int level, String msg1, String msg2, String msg3, long durationInMilliSec, Throwable e);

  void write(int level, String sessionId, long callId, String threadId, String msg1, String msg2, String msg3,
      long durationInMilliSec, Throwable e);

  void clear();

}
