/*
 * Holds a LogInterface and defines the numeric levels 0 to 5, which index names. getLevelName maps
 * a level to its short name, so 3 gives HANDLERREQ and any value outside 0 to 5 gives UNKNOWN.
 */
package com.vellatra.jdaf.log.pub;

public class Logger
{
  public final static int NOLOG = 0;
  public final static int ERROR = 1;
  public final static int HTTPREQUEST = 2;
  public final static int HANDLERREQUEST = 3;
  public final static int INFO = 4;
  public final static int DEBUG = 5;

  protected final static String[] names =
  {
    "NOLOG", "ERROR", "HTTPREQ", "HANDLERREQ", "INFO", "DEBUG"
  };

  private LogInterface log = null;

  public Logger(LogInterface log)
  {
    this.log = log;
  }

  public LogInterface getLog()
  {
    return log;
  }

  public static String getLevelName(int level)
  {
    if (level >= 0 && level < names.length)
      return names[level];
    else
      return "UNKNOWN";
  }

}
