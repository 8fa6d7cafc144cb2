package com.vellatra.cbinfo.global.observer;

import java.util.Vector;

/**
 * <p>Title: Global</p>
 * <p>Description: Event queue</p>
 */

public class EventQueue {

  private Vector queue = new Vector();

  public EventQueue() {
  }


  /**
   * Keeps at most one event per name, compared ignoring case. The newest replaces older ones and
   * goes to the end. Iterating backwards keeps indices valid while removing. qe's event must not
   * be null.
   */
  public synchronized void addEvent(QueuedEvent qe) {

    // remove old same events (last will overwrite the old ones)
    for (int i = queue.size() - 1; i >= 0; i--) {
      QueuedEvent e = (QueuedEvent) queue.get(i);
      if (qe.getEvent().equalsIgnoreCase(e.getEvent())) {
        queue.remove(i);
      }
    }

    queue.add(qe);
  }

  public synchronized Vector getEvents() {
    // Returns a shallow copy, so the caller can iterate while others add or clear.
    return (Vector)queue.clone();
  }

  public synchronized void clear() {
    queue.clear();
  }

}
