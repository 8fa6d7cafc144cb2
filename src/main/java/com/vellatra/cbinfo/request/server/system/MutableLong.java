/*
 * Boxes one replaceable long value, starting at 0 unless a value is given, and readable through
 * the public field.
 */
package com.vellatra.cbinfo.request.server.system;

public class MutableLong
{
  public long value;

  public MutableLong()
  {
    // empty
  }

  public MutableLong(long n)
  {
    this.value=n;
  }

  public long get()
  {
    return this.value;
  }

  public void set(long n)
  {
    this.value=n;
  }
};
