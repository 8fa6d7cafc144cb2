package com.vellatra.cbinfo.global.observer;

/**
 * <p>Title: Global</p>
 * <p>Description: Interface that all Observers need to implement.<p>
 */

public interface ObserverInterface {

  /**
   * ObserverManager passes the event lower-cased, and eventInfo may be null. A thrown exception
   * stops notification of the observers after this one.
   */
  public void call(String event, EventInfo eventInfo) throws Exception;

}
