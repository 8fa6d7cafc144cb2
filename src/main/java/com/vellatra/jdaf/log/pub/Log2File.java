/*
 * Writes each log entry as one semicolon-separated line:
 * date;time;session;sequence;thread;msg1;msg2;msg3;duration;throwable;level, then a newline and a
 * flush. startEntry opens the file lazily for the first entry, in append mode. With
 * useDateInFilename, the name is filename plus a day prefix plus .log, and another file is chosen
 * when the day of month changes or clear is called. Each field writer swallows its own I/O
 * failure, so a missing or broken file drops output rather than throwing to the caller.
 */
package com.vellatra.jdaf.log.pub;

import com.vellatra.jdaf.global.DateUtil;
import com.vellatra.jdaf.global.StringUtil;
import com.vellatra.jdaf.log.server.JdafLogger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Log2File extends AbstractLog
{
  private static final JdafLogger logger = new JdafLogger(Log2File.class);

  /**
   * Open writer; null until the first entry reaches checkAndChangeFile.
   */
  protected BufferedWriter log = null;
  /**
   * Cached day prefix and the day of month it was built for; -1 forces a rebuild on first use.
   */
  protected String datePrefix = null;
  protected int oldDayOfMonth = -1;

  protected boolean useDateInFilename = false;
  protected String filename = null;

  /**
   * Name of the file most recently opened or truncated.
   */
  protected String lastFilename = null;
  /**
   * Same-day suffix counter, and the highest counter changeFile keeps searching with.
   */
  protected int fileNumber = 1;
  protected int MAX_FILES = 1000;

  /**
   * Nothing is opened here; startEntry opens the file when the first entry is written.
   */
  public Log2File(String fileName) throws IOException
  {
    super();
    filename = fileName;
  }

  public Log2File(String fileName, LogInterface next) throws IOException
  {
    super(next);
    filename = fileName;
  }

  public String getLastFilename()
  {
    return lastFilename;
  }

  public void useDateInFilename(boolean use)
  {
    useDateInFilename = use;
  }

  public synchronized void close()
  {
    try
    {
      log.close();
    }
    catch (Throwable e)
    {
      logger.error("Closing log file", e);
    }
  }

  /**
   * Tom logg fil
   *
   */
  @Override
  public synchronized void clear()
  {
    try
    {
      // Flushing first keeps buffered entries from being lost. With dated names, changeFile moves
      // on to the next free numbered file for the day.
      log.flush();
      // Without useDateInFilename the same file is reopened and truncated, so its content is
      // removed.
      if (useDateInFilename)
      {
        changeFile();
      }
      else
      {
        log.close();
        lastFilename = filename;
        log = new BufferedWriter(new FileWriter(filename, false));
      }
    }
    catch (Throwable e)
    {
      logger.error("Clearing log file", e);
    }
  }

  /**
   * SimpleDateFormat is not thread-safe, so getDateTime formats under a lock on the shared
   * instance; its pattern puts '.' before milliseconds, unlike the ':' that getTime uses in entry
   * lines.
   */
  public final static SimpleDateFormat spmlogdatetime = new SimpleDateFormat("yyyy-MM-dd;HH:mm:ss.SSS");
  public final static char SEPARATOR = ';';

  public static String getDateTime()
  {
    synchronized (spmlogdatetime)
    {
      return spmlogdatetime.format(new Date(System.currentTimeMillis()));
    }
  }

  protected void writeLogEntry(String sessionId, long seqno, String threadId, String msg1, String msg2, String msg3,
      long duration, Throwable t, int level)
  {
  }

  protected static String formatMillis(long millis)
  {
    return Long.toString(millis);
  }

  protected String formatMesg(String msg)
  {
    return escapeLogField(msg);
  }

  @Override
  protected void startEntry()
  {
    try
    {
      // If opening fails, log stays null or closed, and each following field writer fails inside
      // its own try block, so the entry is lost.
      checkAndChangeFile();
    }
    catch (Exception e)
    {
      // Failed to open log file, discard log output!
    }
  }

  @Override
  protected synchronized void endEntry()
  {
    try
    {
      // Ending the line and flushing after every entry puts each complete entry in the file at
      // once.
      log.newLine();
      log.flush();
    }
    catch (Throwable e)
    {
    }
  }

  // -- High level format

  @Override
  protected synchronized void writeDateTime()
  {
    try
    {
      // Fills the first two fields from AbstractLog's frozen Calendar, in the form
      // yyyy-MM-dd;HH:mm:ss:SSS;.
      log.write(getDate() + ";" + getTime() + ";");
    }
    catch (Throwable e)
    {
    }
  }

  @Override
  protected synchronized void writeThreadId(String threadId)
  {
    try
    {
      // A null thread id leaves the field empty; the separator is still written so the column
      // positions stay fixed.
      if (threadId != null)
        log.write(escapeLogField(threadId));
      log.write(";");
    }
    catch (Throwable e)
    {
    }
  }

  @Override
  protected synchronized void writeSessionId(String sessionId)
  {
    try
    {
      log.write(escapeLogField(sessionId));
      log.write(";");
    }
    catch (Throwable e)
    {
      e.printStackTrace();
    }
  }

  @Override
  protected synchronized void writeSequenceNo(long sequenceNo)
  {
    try
    {
      // Negative sequence numbers leave the field empty; 0 and above are written as digits.
      if (sequenceNo >= 0)
      {
        log.write(sequenceNo + ";");
      }
      else
      {
        log.write(";");
      }
    }
    catch (Throwable e)
    {
      e.printStackTrace();
    }
  }

  @Override
  protected synchronized void writeMsg1(String msg)
  {
    try
    {
      if (msg != null)
      {
        // Trimmed and escaped; a message that is null or blank after trimming leaves an empty
        // field. writeMsg2 and writeMsg3 reuse this.
        String msg2 = msg.trim();
        msg2 = escapeLogField(msg2);
        if (msg2.length() > 0)
          log.write(msg2);
      }
      log.write(";");
    }
    catch (Throwable e)
    {
    }
  }

  @Override
  protected void writeMsg2(String msg)
  {
    this.writeMsg1(msg);
  }

  @Override
  protected void writeMsg3(String msg)
  {
    this.writeMsg1(msg);
  }

  @Override
  protected synchronized void writeDuration(long duration)
  {
    try
    {
      if (duration >= 0)
      {
        // Milliseconds become seconds as a double: 1500 gives 1.5 and 20 gives 0.02. A negative
        // duration, such as the -1 passed when none is given, leaves the field empty.
        log.write((duration / 1000.0) + ";");
      }
      else
      {
        log.write(";");
      }
    }
    catch (Throwable e)
    {
    }
  }

  @Override
  protected synchronized void writeThrowable(Throwable e)
  {
    try
    {
      // removeSpecialAscii turns any newlines in the PrintException text into '/', so the entry
      // stays on one line.
      if (e != null)
        log.write(escapeLogField(removeSpecialAscii(PrintException.getString(e))));
      log.write(";");
    }
    catch (Throwable e2)
    {
    }

  }

  @Override
  protected synchronized void writeLevel(int level)
  {
    try
    {
      // The level is the last field and has no trailing separator; endEntry ends the line.
      log.write(level + "");
    }
    catch (Throwable e)
    {
      e.printStackTrace();
    }
  }

  // -- Low level format

  protected void checkAndChangeFile() throws Exception
  {
    // A file is opened for the first entry; with dated names, also when the day of month differs
    // from the one the current prefix was built for.
    if ((log == null) || (isDateChanged() && useDateInFilename))
    {
      changeFile();
    }
  }

  protected boolean isDateChanged()
  {
    // oldDayOfMonth changes only in getDatePrefix.
    return DateUtil.getCurrentDayOfMonth() != oldDayOfMonth;
  }

  protected synchronized void changeFile() throws Exception
  {
    if (log != null)
      log.close();
    String fn = null;
    if (useDateInFilename)
    {
      // fileNumber is bumped first, but getDatePrefix resets it to 1 on a new day, so a day's
      // first candidate has no suffix; later tries use _2, _3 and so on until a name does not
      // exist. Once the counter passes MAX_FILES the loop stops, and that last candidate is opened
      // in append mode whether or not it exists.
      do
      {
        fileNumber++;
        fn = filename + getDatePrefix() + ".log";
      } while (fileNumber <= MAX_FILES && (new File(fn)).exists());
    }
    else
    {
      fn = filename;
    }
    lastFilename = fn;
    // Append mode keeps earlier content when an existing file is reopened.
    log = new BufferedWriter(new FileWriter(fn, true));
  }

  protected String getDatePrefix()
  {
    // Rebuilt on first use or when the day of month changes, which also resets the suffix counter.
    // Month (getCurrentMonth plus one) and day are padded to two digits, e.g. day 5 becomes 05.
    if (datePrefix == null || DateUtil.getCurrentDayOfMonth() != oldDayOfMonth)
    {
      fileNumber = 1;
      oldDayOfMonth = DateUtil.getCurrentDayOfMonth();
      String month = "" + (DateUtil.getCurrentMonth() + 1);
      String day = "" + oldDayOfMonth;
      if (month.length() < 2)
        month = "0" + month;
      if (day.length() < 2)
        day = "0" + day;
      datePrefix = DateUtil.getCurrentYear() + "-" + month + "-" + day;
    }
    // Counter 1 means no suffix; 3 gives prefix_3.
    if (fileNumber == 1)
      return datePrefix;
    else
      return datePrefix + "_" + fileNumber;
  }

  protected String escapeLogField(String str)
  {
    // Null becomes an empty field.
    if (str == null)
      return "";
    return StringUtil.logentryescape(str);
  }

}
