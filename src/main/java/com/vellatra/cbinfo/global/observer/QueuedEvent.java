/*
 * Holds an event name, its EventInfo and the observer Vector to notify later, as queued in
 * EventQueue and run by ObserverManager.executeEventsInQueue.
 */
package com.vellatra.cbinfo.global.observer;

import java.util.Vector;

/**
 * <p>Title: Global</p>
 * <p>Description: Queded event description object<p>
 */

public class QueuedEvent {

  /**
   * Event name
   */
  private String event = null;

  /**
   * Observer queue
   */
  private Vector observerQueue = null;

  /**
   * Event info
   */
  private EventInfo eventInfo = null;


  public QueuedEvent() {
  }

  public QueuedEvent(String event, EventInfo eventInfo, Vector observerQueue) {
    setEvent(event);
    setEventInfo(eventInfo);
    setObserverQueue(observerQueue);
  }

  public String getEvent() {
    return event;
  }

  public void setEvent(String event) {
    this.event = event;
  }

  public Vector getObserverQueue() {
    return observerQueue;
  }

  /**
   * createQueuedEvent stores the manager's own Vector here, so observers registered for the event
   * before execution are notified too. A null queue means that nobody is notified.
   */
  public void setObserverQueue(Vector observerQueue) {
    this.observerQueue = observerQueue;
  }

  public EventInfo getEventInfo() {
    return eventInfo;
  }

  public void setEventInfo(EventInfo eventInfo) {
    this.eventInfo = eventInfo;
  }


}
