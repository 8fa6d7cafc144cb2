package com.vellatra.jdaf.request.server;

import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.request.pub.SimpleRequest;
import com.vellatra.jdaf.session.server.SessionState;

/**
 * A request handler. It is registered under a name in the RequestManager and runs the operations
 * of the SimpleRequests sent to that name.
 */
public interface RequestHandlerInterface {

    /**
     * Runs the operation of the request.
     *
     * @param sessionState The JDAF session the request runs in.
     * @param req The request: operation name and input.
     * @param lastResult The result passed on from the requests before this one in a
     *            CompositeRequest, or null.
     * @return The output of the operation (may be null).
     */
    PCollection execute(SessionState sessionState, SimpleRequest req, PCollection lastResult) throws Exception;
}
