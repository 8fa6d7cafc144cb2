package com.vellatra.cbinfo.request.server.system;

/**
 * Wraps a system request as a system command.
 */
public class SystemCommand
{
  protected final SystemRequest sysreq;

  public SystemCommand(SystemRequest sysreq)
  {
    // Checked only when assertions are enabled.
    assert(sysreq!=null);
    this.sysreq=sysreq;
  }

  public SystemRequest getSystemRequest()
  {
    return this.sysreq;
  }
}
