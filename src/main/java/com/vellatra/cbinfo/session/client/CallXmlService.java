/*
 * Declares an empty class with a no-argument constructor and no behavior.
 */
package com.vellatra.cbinfo.session.client;

public class CallXmlService
  {
    public CallXmlService()
      {
      }

  }
