/*
 * Base of a chain of log writers: each write records the entry locally through writeData, then
 * passes the same call to the optional next LogInterface. setThreadId, setSessionId and
 * setSequenceNo store their value and pass it down the chain too. writeData echoes ERROR, INFO and
 * DEBUG entries to JdafLogger. Then, holding this object's lock, it freezes one timestamp in the
 * shared Calendar and calls the abstract field writers in a fixed order from startEntry to
 * endEntry, which subclasses supply.
 */
package com.vellatra.jdaf.log.pub;

import com.vellatra.jdaf.log.server.JdafLogger;

import java.util.Calendar;
import java.util.Date;

abstract class AbstractLog implements LogInterface
{
  private static final JdafLogger logger = new JdafLogger(AbstractLog.class);

  /**
   * dt and cal hold the instant frozen for the entry being written; getDate and getTime read cal,
   * so they reflect the last freezeDateTime call.
   */
  private Date dt = null;
  private Calendar cal = null;
  /**
   * Optional downstream log; null ends the chain.
   */
  private LogInterface next = null;

  /**
   * Ids stored as instance state and stamped on every later entry until changed.
   */
  protected String threadId = "";
  protected String sessionId = "";
  protected long sequenceNo = 0;

  public AbstractLog()
  {
    cal = Calendar.getInstance();
  }

  public AbstractLog(LogInterface next)
  {
    cal = Calendar.getInstance();
    this.next = next;
  }

  public void setThreadId(String threadId)
  {
    this.threadId = threadId;
    if (next != null)
      next.setThreadId(threadId);
  }

  public void setSessionId(String sessionId)
  {
    this.sessionId = sessionId;
    if (next != null)
      next.setSessionId(sessionId);
  }

  public void setSequenceNo(long sequenceNo)
  {
    this.sequenceNo = sequenceNo;
    if (next != null)
      next.setSequenceNo(sequenceNo);
  }

  public void write(int level, String msg1, String msg2, String msg3)
  {
    writeData(level, msg1, msg2, msg3, -1, null);
    if (next != null)
      next.write(level, msg1, msg2, msg3);
  }

  public void write(int level, String msg1, String msg2, String msg3, Throwable e)
  {
    writeData(level, msg1, msg2, msg3, -1, e);
    if (next != null)
      next.write(level, msg1, msg2, msg3, e);
  }

  public void write(int level, String msg1, String msg2, String msg3, long durationInMilliSec)
  {
    writeData(level, msg1, msg2, msg3, durationInMilliSec, null);
    if (next != null)
      next.write(level, msg1, msg2, msg3, durationInMilliSec);
  }

  public void write(int level, String msg1, String msg2, String msg3, long durationInMilliSec, Throwable e)
  {
    writeData(level, msg1, msg2, msg3, durationInMilliSec, e);
    if (next != null)
      next.write(level, msg1, msg2, msg3, durationInMilliSec, e);
  }

  /**
   * The setters store the ids as instance state, so they also apply to later entries from this
   * object and its successors, not just this one.
   */
  public void write(int level, String sessionId, long callId, String threadId, String msg1, String msg2,
      String msg3, long durationInMilliSec, Throwable e)
  {
    setSessionId(sessionId);
    setSequenceNo(callId);
    setThreadId(threadId);
    // write(...) already forwards the entry to next
    write(level, msg1, msg2, msg3, durationInMilliSec, e);
  }

  /**
   * Called inside writeData's lock so every field of one entry shares the same instant in the
   * shared Calendar.
   */
  protected void freezeDateTime()
  {
    dt = new Date(System.currentTimeMillis());
    cal.setTime(dt);
  }

  protected String getDate()
  {
    return cal.get(Calendar.YEAR) + "-" + leadingZeros(cal.get(Calendar.MONTH) + 1, 2) + "-"
        + leadingZeros(cal.get(Calendar.DAY_OF_MONTH), 2);
  }

  /**
   * Rebuilds a 24-hour value from the 12-hour fields: 9 PM has HOUR 9 and AM_PM 1, giving 21, so
   * the result looks like 21:05:03:007, with a colon before the milliseconds.
   */
  protected String getTime()
  {
    int hour;

    // 12-hours-format
    if (cal.get(Calendar.AM_PM) == 1) // true -> PM
    {
      hour = cal.get(Calendar.HOUR) + 12;
    }
    else
    // false -> AM
    {
      hour = cal.get(Calendar.HOUR);
    }
    return leadingZeros(hour, 2) + ":" + leadingZeros(cal.get(Calendar.MINUTE), 2) + ":"
        + leadingZeros(cal.get(Calendar.SECOND), 2) + ":"
        + leadingZeros(cal.get(Calendar.MILLISECOND), 3);
  }

  /**
   * Left-pads with zeros up to size characters; longer values come back unchanged, e.g. (7, 3)
   * gives 007 and (1234, 2) gives 1234.
   */
  protected String leadingZeros(int i, int size)
  {
    String s = i + "";
    while (s.length() < size)
    {
      s = "0" + s;
    }
    return s;
  }

  private static String formatLogEntry(String msg1, String msg2, String msg3, long duration, Throwable e)
  {
    return msg1 + " / " + msg2 + " / " + msg3 + (e != null ? " / " + e.getMessage() : "");
  }

  public void writeData(int level, String msg1, String msg2, String msg3, long duration, Throwable e)
  {
    // Other levels, such as HTTPREQUEST, are not echoed to JdafLogger but still produce an entry
    // below.
    if (level == Logger.ERROR)
    {
      logger.error(formatLogEntry(msg1, msg2, msg3, duration, e));
    }

    if (level == Logger.INFO)
    {
      logger.info(formatLogEntry(msg1, msg2, msg3, duration, e));
    }

    if (level == Logger.DEBUG)
    {
      logger.debug(formatLogEntry(msg1, msg2, msg3, duration, e));
    }

    // Holding the lock across the whole sequence keeps fields of concurrent entries from
    // interleaving and keeps the shared Calendar stable between freezeDateTime and writeDateTime.
    synchronized (this)
    {
      freezeDateTime();

      startEntry();
      writeDateTime();
      writeSessionId(sessionId);
      writeSequenceNo(sequenceNo);
      writeThreadId(threadId);
      writeMsg1(removeSpecialAscii(msg1));
      writeMsg2(removeSpecialAscii(msg2));
      writeMsg3(removeSpecialAscii(msg3));
      writeDuration(duration);
      writeThrowable(e);
      writeLevel(level);
      endEntry();
    }
  }

  /**
   * Null becomes empty, and each character below 32 is replaced: newline becomes '/' and any
   * other, such as tab or carriage return, a space, so a\r\nb becomes 'a /b'. The first scan
   * returns the original string when nothing needs replacing, so no copy is made.
   */
  protected String removeSpecialAscii(String s)
  {
    boolean hascontrol = false;

    if (s == null)
      return "";

    for (int i = 0; i < s.length(); i++)
    {
      if (s.charAt(i) < 32)
      {
        hascontrol = true;
        break;
      }
    }
    if (!hascontrol)
      return s;
    StringBuilder sb = new StringBuilder(s);
    for (int i = 0; i < sb.length(); i++)
    {
      if (sb.charAt(i) < 32)
      {
        if (sb.charAt(i) == '\n')
          sb.setCharAt(i, '/');
        else
          sb.setCharAt(i, ' ');
      }
    }
    return sb.toString();
  }

  // -- Format (low-level)

  protected abstract void startEntry();

  protected abstract void endEntry();

  protected abstract void writeDateTime();

  protected abstract void writeSessionId(String sessionId);

  protected abstract void writeSequenceNo(long sequenceNo);

  protected abstract void writeThreadId(String threadId);

  protected abstract void writeMsg1(String msg);

  protected abstract void writeMsg2(String msg);

  protected abstract void writeMsg3(String msg);

  protected abstract void writeDuration(long duration);

  protected abstract void writeThrowable(Throwable e);

  protected abstract void writeLevel(int level);

  protected abstract void writeLogEntry(String sessionId, long seqno, String threadId, String msg1, String msg2,
      String msg3, long duration, Throwable e, int level);

}
