/*
 * A Command named "read" that has no description and releases nothing on remove.
 */
package com.vellatra.cbinfo.datasource.impl.template.command;

import com.vellatra.cbinfo.datasource.interfaces.Command;

public class TemplateReadCommand implements Command
{

  public String getName()
  {
    return "read";
  }

  public String getDescription()
  {
    return null;
  }

  public void remove() throws Exception
  {

  }

}
