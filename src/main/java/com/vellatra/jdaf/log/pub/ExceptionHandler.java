/*
 * Single-method callback that receives a Throwable and returns a boolean.
 */
package com.vellatra.jdaf.log.pub;

public interface ExceptionHandler
{
  boolean handleException(Throwable throwable);
}
