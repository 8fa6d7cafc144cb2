package com.vellatra.cbinfo.servlet.adminservlet;

/**
 * Lowest level class for web application state
 * Contains information of the web request and the jdaf request it calls. 
 * There are currently no args that can be part of a command.
 */
public class WebCommand
{
  private static final boolean DUMMY = true;

  private final String title;
  private final WebRequestHandler webreq;
  private final String jdafRequest;
  private final int privilegebits;

  /**
   * @param title title of command, used to display in button title and for 
   * error-messages.
   */
  public WebCommand(String title, WebRequestHandler webreq)
  {
    this(title,webreq,null);
    assert (title != null);
    assert (webreq != null);
  }

  /**
   * @param title title of command, used to display in button title and for 
   * error-messages.
   */
  public WebCommand(String title,
             WebRequestHandler webreq,
             String jdafRequestName)
  {
    this(title,webreq,jdafRequestName,0,DUMMY);
    assert (title != null);
    assert (webreq != null);
  }

  /**
   * @param privilege the privilege needed for issuing the command
   * as expressed in RoleDefinition.
   */
  public WebCommand(String title,
             WebRequestHandler webreq,
             String jdafRequestName,
             int privilege)
  {
    this(title,webreq,jdafRequestName,privilege,DUMMY);
    assert (title != null);
    assert (webreq != null);
    assert (privilege > 0);
  }

  // the dummy parameter only separates this constructor from the public four-argument one
  private WebCommand(String title,
                     WebRequestHandler webreq,
                     String jdafRequestName,
                     int privilege,
                     boolean dummy)
  {
    assert (title != null);
    assert (webreq != null);

    this.title = title;
    this.webreq = webreq;
    this.jdafRequest = jdafRequestName;
    this.privilegebits = privilege;
  }

  public String getTitle() { return title; }
  public WebRequestHandler getWebRequest() { return webreq; }
  public String getJdafRequest() { return jdafRequest; }
  public int getPrivilegeBits() { return privilegebits; }



} // WebCommand
