/*
 * Observer that prints each event it receives to standard output, adding the EventInfo text when
 * one is given.
 */
package com.vellatra.cbinfo.global.observer;

/**
 * <p>Title: Global</p>
 * <p>Description: Debug Observer class</p>
 */

public class DebugObserver implements ObserverInterface {

    public void call(String event, EventInfo eventInfo) throws Exception {

      if (eventInfo != null) {
        System.out.println("[DebugObserver] event=" + event  + " " + eventInfo.toString());
      }
      else {
        System.out.println("[DebugObserver] event=" + event);
      }


    }


}
