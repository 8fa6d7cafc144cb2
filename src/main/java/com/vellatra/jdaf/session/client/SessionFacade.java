package com.vellatra.jdaf.session.client;

import com.vellatra.jdaf.global.JDAFParam;
import com.vellatra.jdaf.request.pub.Request;
import com.vellatra.jdaf.request.pub.SimpleRequest;

/**
 * The client side of a JDAF session. The SessionPool hands out sessions; the class of a session is
 * the session proxy named by the parameter jdaf.ses.proxyclass, which carries the requests to the
 * request handlers (SessionProxyLOCAL: in the same process).
 */
public abstract class SessionFacade {

    protected JDAFParam params = null;
    protected String serverConfigFile = null;
    protected String user = null;

    /**
     * Opens the session.
     *
     * @param params The parameters of the application.
     * @param serverConfigFile Parameter file of the handler side (3-tier), or null.
     * @param user The user name, or null for the default (jdaf.ses.user).
     * @param password The password of the user, or null.
     */
    public void connect(JDAFParam params, String serverConfigFile, String user, String password) throws Exception {
        this.params = params;
        this.serverConfigFile = serverConfigFile;
        this.user = user != null ? user : params.getLocalStringValue(JDAFParam.USERNAME);
        open(password);
    }

    /**
     * Opens the connection to the handler side.
     */
    protected abstract void open(String password) throws Exception;

    /**
     * Closes the session.
     */
    public abstract void disconnect() throws Exception;

    /**
     * The parameters of the application.
     */
    public JDAFParam getParams() {
        return params;
    }

    public String getUser() {
        return user;
    }

    /**
     * Parameter file of the handler side (3-tier), or null.
     */
    public String getServerConfigFile() {
        return serverConfigFile;
    }

    /**
     * Returns a new request for the operation of the handler, made by the handler's request
     * factory.
     */
    public SimpleRequest prepareRequest(String handler, String operation) throws Exception {
        return prepareRequest(new SimpleRequest(handler, operation)).toSimpleRequest();
    }

    /**
     * Returns the request made by the handlers' request factories for the operations of the given
     * request (each request of a CompositeRequest).
     */
    public abstract Request prepareRequest(Request req) throws Exception;

    /**
     * Checks that the handlers of the request exist, and returns the request.
     */
    public abstract Request validateRequest(Request req) throws Exception;

    /**
     * Executes the request and returns it with its output set.
     */
    public abstract Request executeRequest(Request req) throws Exception;
}
