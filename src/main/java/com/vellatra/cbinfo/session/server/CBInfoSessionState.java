/*
 * Deprecated SessionState subclass that adds nothing; its constructor only calls the parent
 * constructor.
 */
package com.vellatra.cbinfo.session.server;

import com.vellatra.jdaf.session.server.SessionState;

/********************************************************************
 * Deprecated CBInfo session state.
 ********************************************************************/
@Deprecated
public class CBInfoSessionState extends SessionState {
 
  public CBInfoSessionState() throws Exception {
    super();
  }
  
}
