/*
 * Carries the details of one observer event: the calling object, global resources, subject name
 * and message, set through the constructor or setters. Observers receive it along with the event
 * name, and toString gives a one-line summary.
 */
package com.vellatra.cbinfo.global.observer;

import com.vellatra.cbinfo.global.GlobalRessources;

/**
 * <p>Title: Global</p>
 * <p>Description: Event description object<p>
 */

public class EventInfo {

  /**
   * Caller
   */
  private Object caller = null;

  /**
   * Message
   */
  private String msg = null;

  /**
   * Subject name
   */
  private String subjectName = null;

  /**
   * Global ressources
   */
  private GlobalRessources globalRessources = null;


  public EventInfo() {
  }

  public EventInfo(Object caller, GlobalRessources gr, String subject, String msg) {
    setCaller(caller);
    setGlobalRessources(gr);
    setSubjectName(subject);
    setMsg(msg);
  }

  public String toString() {

    String s = "";

    // Only non-null fields appear, each followed by a space. With only subject "x" set, the result
    // is EventInfo: subjectname="x" with a trailing space. The global resources are never printed.
    if (caller != null) {
      s += "class=\"" + caller.getClass().getName() + "\" ";
    }

    if (subjectName != null) {
      s += "subjectname=\"" + subjectName + "\" ";
    }

    if (msg != null) {
      s += "msg=\"" + msg + "\" ";
    }

    return "EventInfo: " + s;
  }

  public Object getCaller() {
    return caller;
  }

  public void setCaller(Object caller) {
    this.caller = caller;
  }

  public String getMsg() {
    return msg;
  }

  public void setMsg(String msg) {
    this.msg = msg;
  }

  public String getSubjectName() {
    return subjectName;
  }

  public void setSubjectName(String subjectName) {
    this.subjectName = subjectName;
  }

  public GlobalRessources getGlobalRessources() {
    return globalRessources;
  }

  public void setGlobalRessources(GlobalRessources globalRessources) {
    this.globalRessources = globalRessources;
  }

}
