package com.vellatra.cbinfo.global;

public class CBInfoConst {
  public static final String title = "CBInfo";
  public static final String version = "1.8.1";
  public static final String titleVersion = title + " " + version;
  
  public static final int copyrightyear = 2017;
  
  /**
   * Contains an HTML entity, so this text is meant to be written into HTML as is.
   */
  public static final String copyright = "\u0097 Acme - GIS &amp; IT " + copyrightyear;
  
  public static final String java_target_version1 = "1.6";
  public static final String java_target_version2 = "1.7";
  public static final String java_target_version3 = "1.8";
  
  public static final String java_target_vendor1 = "Sun Microsystems Inc.";
  public static final String java_target_vendor2 = "Oracle Corporation";
  
  public static boolean useGlobalRes = true;
  
}
