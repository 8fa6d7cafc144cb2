/*
 * Boxes one replaceable reference; setters assert non-null, but the no-argument constructor leaves
 * it null.
 */
package com.vellatra.cbinfo.request.server.system;

public class Mutable <T>
{
  public T value;

  public Mutable()
  {
    // empty
  }

  public Mutable(T v)
  {
    assert(v!=null);
    this.value=v;
  }

  public T get()
  {
    return this.value;
  }

  public void set(T v)
  {
    assert(v!=null);
    this.value=v;
  }

}
