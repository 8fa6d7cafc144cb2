package com.vellatra.cbinfo.global.observer;

/**
 * <p>Title: Global</p>
 * <p>Description: Observer events/subject names</p>
 */

public class ObserverConst {


  /**
   * Event: Profile changed
   */
  public final static String EVENT_PROFILE_CHANGED         = "profile.changed";

}
