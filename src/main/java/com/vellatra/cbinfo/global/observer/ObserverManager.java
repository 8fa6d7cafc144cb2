package com.vellatra.cbinfo.global.observer;

import java.util.HashMap;
import java.util.Vector;

/**
 * <p>Title: Observer Manager</p>
 * <p>Description: Observers/events are to be used in situations where different
 *                 components need to know when something has happend. This applies
 *                 to i.e. profile changes which is noted by several components
 *                 such as satellite systems etc. </p>
 */

public class ObserverManager {

  /**
   * Events, each mapped to a Vector of observers
   */
  private HashMap events = new HashMap();

  /**
   * Configuration version
   */
  private long version = -1;


  /**
   * Default constructor
   */
  public ObserverManager() {
  }


  /**
   * Register observer
   *
   * @param event Event for which the observer shall be notified
   * @param observer Observer(s) that shall be notified
   * @exception Exception
   */
  public synchronized void registerObserver(String event, ObserverInterface observer) throws Exception {

    // convert event to lower case
    event = event.toLowerCase();

    // existing observer(s) exists?
    Vector observers = (Vector)events.get(event);
    // no, create
    if (observers == null) {
      // Event names are stored lower-case, so names differing only in case share one list. The
      // same observer added twice is called twice.
      observers = new Vector();
      observers.add(observer);
      events.put(event, observers);
    }
    // yes, add
    else {
      observers.add(observer);
    }

  }

  /**
   * Unregister observer
   *
   * @param event Event for which the observer shall be notified
   * @param observer Observer(s) that shall be notified
   * @exception Exception
   */
  public synchronized void unregisterObserver(String event, ObserverInterface observer) throws Exception {

    // convert event to lower case
    event = event.toLowerCase();

    // existing observer(s) exists?
    Vector observers = (Vector)events.get(event);
    // yes, remove
    if (observers != null) {
      // Removes only the first matching entry, and an emptied list stays in the map. event must
      // not be null.
      observers.remove(observer);
    }

  }

  /**
   * Register observer(s). In order to use this function the class must have a
   * default constructor.
   *
   * @param event Event for which the observer shall be notified
   * @param observerClassName Class name of the observer(s) that shall be
   *                          notified. Must implement ObserverInterface.
   * @exception Exception
   */
  public synchronized void registerObserver(String event, String observerClassName) throws Exception {
    // Each call creates a new instance, so the class needs a public no-argument constructor and
    // must implement ObserverInterface, otherwise the cast throws.
    Class c = Class.forName(observerClassName);
    ObserverInterface obs = (ObserverInterface)c.newInstance();
    registerObserver(event, obs);
  }


  /**
   * Notify observers
   *
   * @param event Event name
   * @param eventInfo Event info (may be null)
   */
  public synchronized void notifyObservers(String event, EventInfo eventInfo) throws Exception {
    Vector observers = getObserverQueue(event);
    if (observers != null) {
      // Works on a copy, so observers that register or unregister during the callbacks don't
      // change this round.
      observers = (Vector) observers.clone();
    }
    // An exception from one observer stops the rest and propagates to the caller.
    notifyObserversInQueue(event, eventInfo, observers);
  }


  /**
   * Get observer queue
   *
   * @param event
   * @return Vector
   * @exception Exception
   */
  public synchronized Vector getObserverQueue(String event) throws Exception {

    // convert event to lower case
    event = event.toLowerCase();

    // get observers
    Vector observers = (Vector)events.get(event);

    // return observers
    return observers;
  }


  /**
   * Create a new queued event object
   *
   * @param event
   * @param eventInfo
   * @return QueuedEvent
   * @exception Exception
   */
  public synchronized QueuedEvent createQueuedEvent(String event, EventInfo eventInfo) throws Exception {

    QueuedEvent qe = new QueuedEvent();

    qe.setEvent(event);
    // Stores the manager's own list, not a copy, so registrations made before the event runs are
    // seen then. If no observer was registered yet, the queue stays null and nothing runs.
    qe.setObserverQueue(getObserverQueue(event));
    qe.setEventInfo(eventInfo);

    return qe;
  }


  /**
   * Takes a snapshot and empties the queue before running, so events queued by observers during
   * execution wait for the next call. After the first observer exception, the remaining snapshot
   * events are neither run nor requeued.
   */
  public synchronized void executeEventsInQueue(EventQueue queue) throws Exception {

    // get events
    Vector q = queue.getEvents();

    // clear queue
    queue.clear();

    for (int i=0; i<q.size(); i++) {
      // get event
      QueuedEvent qe = (QueuedEvent)q.get(i);

      // execute event
      executeQueedEvent(qe);
    }
  }

  /**
   * Returns to the state of a new instance, where version -1 means no configuration loaded. Queued
   * events created earlier keep their old lists.
   */
  public synchronized void remove() throws Exception {
    events.clear();
    events = null;
    events = new HashMap();
    version = -1;
  }

  private void notifyObserversInQueue(String event, EventInfo eventInfo, Vector observerQueue) throws Exception {

    // convert event to lower case
    event = event.toLowerCase();

    if (observerQueue != null) {
      // notify observers
      for(int i=0; i < observerQueue.size(); i++) {
        // Null entries are skipped.
        ObserverInterface obs = (ObserverInterface)observerQueue.get(i);
        if (obs != null) {
          obs.call(event, eventInfo);
        }
      }
    }
  }


  private void executeQueedEvent(QueuedEvent queuedEventInfo) throws Exception {

    // Lower-cased here because the queued name is kept as given.
    String event = queuedEventInfo.getEvent().toLowerCase();
    EventInfo eventInfo = queuedEventInfo.getEventInfo();
    Vector observerQueue = queuedEventInfo.getObserverQueue();

    notifyObserversInQueue(event, eventInfo, observerQueue);

  }

  public long getVersion() {
    return version;
  }

  public void setVersion(long version) {
    this.version = version;
  }

}
