package com.vellatra.cbinfo.session.pub;

/**
 * Thrown when a session is looked up after it has expired.
 */
public class TimeoutException extends Exception
{
  private static final long serialVersionUID = 1L;


  public TimeoutException(String msg)
     {
       super(msg);
     }
}
