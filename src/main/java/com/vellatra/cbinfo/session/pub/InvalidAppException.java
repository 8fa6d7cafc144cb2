package com.vellatra.cbinfo.session.pub;

/**
 * Thrown when a session is created for an application id that is not in the application list.
 */
public class InvalidAppException extends Exception
{
  private static final long serialVersionUID = 1L;


  public InvalidAppException(String msg)
     {
       super(msg);
     }
}
