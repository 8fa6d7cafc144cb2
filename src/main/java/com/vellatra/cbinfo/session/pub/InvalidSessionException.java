/*
 * Signals an invalid session. Both constructors replace the stack trace with an empty array, so
 * only the message and any cause remain.
 */
package com.vellatra.cbinfo.session.pub;

public class InvalidSessionException extends Exception
{
  private static final long serialVersionUID = 1L;
 
  
  public InvalidSessionException(String msg) 
     { 
       super(msg);
       this.setStackTrace(new StackTraceElement[0]);
     }
  
  
  public InvalidSessionException(String msg, Exception e) 
     { 
       super(msg, e); 
       this.setStackTrace(new StackTraceElement[0]);
     }
  
  
}
