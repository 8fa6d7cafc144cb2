package com.vellatra.jdaf.session.server;

import com.vellatra.jdaf.request.server.RequestManager;

/**
 * The server side of a JDAF session: its id, its request manager with the handlers, and the
 * number of calls made on it.
 */
public class SessionState {

    protected int sessionId;
    protected long callId = 0;
    protected long createTime;
    protected long lastTime;
    protected String currentRequest = null;
    protected RequestManager requestManager;

    /**
     * Creates the session with a request manager from the JDAFFactory and registers it in the
     * SessionManager.
     */
    public SessionState() throws Exception {
        createTime = System.currentTimeMillis();
        lastTime = createTime;
        requestManager = JDAFFactory.getInstance().createRequestManager();
        requestManager.setSessionState(this);
        sessionId = SessionManager.getInstance().addSession(this);
    }

    public int getSessionId() {
        return sessionId;
    }

    /**
     * The number of the current (or last) call of the session.
     */
    public synchronized long getCallId() {
        return callId;
    }

    public RequestManager getRequestManager() {
        return requestManager;
    }

    public long getCreateTime() {
        return createTime;
    }

    public synchronized long getLastTime() {
        return lastTime;
    }

    /**
     * The request running now, or null.
     */
    public synchronized String getCurrentRequest() {
        return currentRequest;
    }

    /**
     * Marks the start of a call: counts it and notes the request.
     */
    public synchronized void beginCall(String request) {
        callId++;
        lastTime = System.currentTimeMillis();
        currentRequest = request;
    }

    /**
     * Marks the end of a call.
     */
    public synchronized void endCall() {
        currentRequest = null;
    }

    /**
     * Removes the session from the SessionManager.
     */
    public void remove() {
        SessionManager.getInstance().removeSession(sessionId);
    }
}
