/*
 * A ConfigFile loaded from a file name whose init does nothing.
 */
package com.vellatra.cbinfo.request.server.profile;

public class IncludeFile extends ConfigFile{

  public IncludeFile(String fileName) throws Exception{
    super(fileName);
  }
  
  protected void init() throws Exception{
  }
}
