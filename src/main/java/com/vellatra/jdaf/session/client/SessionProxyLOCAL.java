package com.vellatra.jdaf.session.client;

import com.vellatra.jdaf.request.pub.CompositeRequest;
import com.vellatra.jdaf.request.pub.Request;
import com.vellatra.jdaf.request.pub.SimpleRequest;
import com.vellatra.jdaf.request.server.RequestManager;
import com.vellatra.jdaf.session.server.SessionManager;
import com.vellatra.jdaf.session.server.SessionState;

/**
 * Session proxy of the 2-tier mode: the request handlers run in the same process, in a
 * SessionState of their own.
 */
public class SessionProxyLOCAL extends SessionFacade {

    protected SessionState sessionState = null;

    /**
     * Creates the server side session. In the 2-tier mode the handlers share the parameters of
     * the servlets, so there is no handler side parameter file to read.
     */
    @Override
    protected void open(String password) throws Exception {
        sessionState = new SessionState();
    }

    @Override
    public void disconnect() throws Exception {
        if (sessionState != null) {
            sessionState.remove();
            sessionState = null;
        }
    }

    protected SessionState getSessionState() throws Exception {
        if (sessionState == null)
            throw new Exception("Session is not connected");
        return sessionState;
    }

    @Override
    public Request prepareRequest(Request req) throws Exception {
        RequestManager reqMan = getSessionState().getRequestManager();
        if (req.isCompositeRequest()) {
            CompositeRequest in = req.toCompositeRequest();
            CompositeRequest out = new CompositeRequest(in.getSemantics());
            out.setName(in.getName());
            for (int i = 0; i < in.size(); i++)
                out.add(prepareRequest(in.get(i)));
            return out;
        }
        SimpleRequest in = req.toSimpleRequest();
        SimpleRequest out = reqMan.getFactory(in.getHandlerName()).createSimpleRequest(in.getOperationName());
        // The request goes to the handler registered under the asked name, whatever name the
        // factory gives it.
        out.setHandlerName(in.getHandlerName());
        if (in.getName() != null)
            out.setName(in.getName());
        return out;
    }

    @Override
    public Request validateRequest(Request req) throws Exception {
        RequestManager reqMan = getSessionState().getRequestManager();
        if (req.isCompositeRequest()) {
            CompositeRequest comp = req.toCompositeRequest();
            for (int i = 0; i < comp.size(); i++)
                validateRequest(comp.get(i));
        } else {
            reqMan.getHandler(req.toSimpleRequest().getHandlerName());
        }
        return req;
    }

    @Override
    public Request executeRequest(Request req) throws Exception {
        SessionState ses = getSessionState();
        SessionManager sesMan = SessionManager.getInstance();
        // A request may run inside the call of another session on the same thread.
        SessionState previous = sesMan.getCurrentSessionState();
        ses.beginCall(req.isSimpleRequest() ? req.toSimpleRequest().toString() : req.getName());
        sesMan.setCurrentSessionState(ses);
        try {
            return ses.getRequestManager().execute(req, null);
        } finally {
            ses.endCall();
            sesMan.setCurrentSessionState(previous);
        }
    }
}
