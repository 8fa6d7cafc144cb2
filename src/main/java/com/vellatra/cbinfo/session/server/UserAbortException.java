package com.vellatra.cbinfo.session.server;

/**
 * Thrown when the user has asked the session to abort the running request.
 */
public class UserAbortException extends Exception
{
  private static final long serialVersionUID = 1L;


  public UserAbortException(String msg)
     {
       super(msg);
     }
}
