/*
 * Renders a Throwable as text for logging, choosing between two formatters by the running Java
 * specification version. The default path builds a string with the exception, its cause's message
 * and at most MAX_TRACE stack frames. The "1.3" path captures what printStackTrace writes by
 * temporarily redirecting System.err. Both paths follow a ReqException into the exception returned
 * by its next().
 */
package com.vellatra.jdaf.log.pub;

import com.vellatra.jdaf.request.pub.ReqException;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

public class PrintException {
  /**
   * Cap on frames printed by getString_1_4; a 40-frame trace prints 15 frames, then "... 25 more".
   */
  static final int MAX_TRACE = 15;

  public static String getString(Throwable e) {
    // Only the exact value "1.3" selects the stderr-capture path; every other version uses
    // getString_1_4.
    String s = System.getProperty("java.specification.version");
    if (s.equals("1.3")) {
      return getString_1_3(e);
    } else {
      return getString_1_4(e);
    }
  }

  private static String getString_1_4(Throwable e) {
    StringBuilder detail = new StringBuilder();
    // A null throwable yields an empty string, which also ends the ReqException recursion when
    // next() returns null.
    if (e != null) {
      detail.append(e.toString());
      detail.append("\n");

      if (e.getCause() != null) {
        detail.append("Cause: ");
        detail.append(e.getCause().getMessage());
        detail.append("\n");
      }

      detail.append("Stacktrace:\n");
      StackTraceElement[] se = e.getStackTrace();
      int i = 0;
      for (i = 0; se != null && i < se.length && i < MAX_TRACE; i++) {
        detail.append(" ");
        detail.append(se[i].toString());
        detail.append("\n");
      }
      if (i < se.length) {
        detail.append("... " + (se.length - i));
        detail.append(" more\n");
      }
      // Recurses through getString, so a chain of ReqExceptions is rendered one after another,
      // each under a "Next exception:" heading.
      if (e instanceof ReqException) {
        ReqException e2 = (ReqException) e;
        Throwable e3 = e2.next();
        detail.append("Next exception:\n");
        detail.append(getString(e3));
      }
    }
    return detail.toString();
  }

  private static String getString_1_3(Throwable e) {
    String s = "";
    PrintStream oldStdErr = null;
    ByteArrayOutputStream byteStream = null;
    PrintStream logFile = null;
    try {
      byteStream = new ByteArrayOutputStream(2000);
      logFile = new PrintStream(byteStream);

      // System.err is process-wide, so anything other threads print to stderr during this window
      // ends up in the returned string.
      oldStdErr = System.err;
      System.setErr(logFile);

      System.err.println(e);
      System.err.println("---");
      if (e instanceof ReqException) {
        ReqException e2 = (ReqException) e;
        Throwable e3 = e2.next();
        System.err.println(e3);
        System.err.println("---");
      }
      // printStackTrace() writes to System.err, which at this point is the byte buffer.
      e.printStackTrace();

    } catch (Throwable ee) {
      // restore stderr and return whatever was captured so far
      if (oldStdErr != null) {
        System.setErr(oldStdErr);
        // Cleared so the finally block does not restore stderr a second time.
        oldStdErr = null;
      }
    } finally {
      if (oldStdErr != null) {
        System.setErr(oldStdErr);
      }

      if (logFile != null) {
        try {
          logFile.close();
        } catch (Throwable ee) {
          // ignore
        }
      }

      // Closing logFile first flushes it, so the buffer holds everything printed before it is
      // read.
      s = byteStream.toString();
    }
    return s;
  }

}
