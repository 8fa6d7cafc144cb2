package com.vellatra.jdaf.session.pub;

import com.vellatra.jdaf.request.pub.Request;

/**
 * The envelope of a call between a JDAF client and the HTTPDispatcher (3-tier mode): the action
 * (connect, disconnect, prepare-request, validate-request or execute-request), the session id,
 * the direction (request or response) and the request it carries.
 */
public class JDAFEnvelope {

    protected String action = null;
    protected int sessionId = -1;
    protected String direction = "request";
    protected Request request = null;

    public JDAFEnvelope() {
    }

    public JDAFEnvelope(String action, int sessionId, Request request) {
        this.action = action;
        this.sessionId = sessionId;
        this.request = request;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public int getSessionId() {
        return sessionId;
    }

    public void setSessionId(int sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * "request" from the client, "response" from the dispatcher.
     */
    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public Request getRequest() {
        return request;
    }

    public void setRequest(Request request) {
        this.request = request;
    }
}
