package com.vellatra.jdaf.request.server;

import com.vellatra.jdaf.log.server.ServerLog;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.PComposite;
import com.vellatra.jdaf.request.pub.CompositeRequest;
import com.vellatra.jdaf.request.pub.DefaultFactory;
import com.vellatra.jdaf.request.pub.JDAFRequestConst;
import com.vellatra.jdaf.request.pub.ReqException;
import com.vellatra.jdaf.request.pub.Request;
import com.vellatra.jdaf.request.pub.RequestFactoryInterface;
import com.vellatra.jdaf.request.pub.SimpleRequest;
import com.vellatra.jdaf.session.server.JDAFFactory;
import com.vellatra.jdaf.session.server.SessionManager;
import com.vellatra.jdaf.session.server.SessionState;

import java.util.Hashtable;

/**
 * Holds the request handlers of one session, each registered under a name with its request
 * factory, and executes requests on them.
 */
public class RequestManager {

    protected JDAFFactory factory;
    protected SessionState sessionState = null;
    protected Hashtable<String, RequestHandlerInterface> handlers = new Hashtable<String, RequestHandlerInterface>();
    protected Hashtable<String, RequestFactoryInterface> factories = new Hashtable<String, RequestFactoryInterface>();

    /**
     * @param factory The factory that creates the request transformations.
     */
    public RequestManager(JDAFFactory factory) {
        this.factory = factory;
    }

    public SessionState getSessionState() {
        return sessionState;
    }

    public void setSessionState(SessionState sessionState) {
        this.sessionState = sessionState;
    }

    /**
     * Registers a handler and its request factory under a name. A later registration of the same
     * name replaces the earlier one.
     */
    public synchronized void register(String name, RequestHandlerInterface handler, RequestFactoryInterface factory) {
        handlers.put(name, handler);
        factories.put(name, factory);
    }

    /**
     * Returns the handler registered under the name. A name that is not registered is taken as
     * the class name of a handler: the class is loaded, and registered with itself as factory if
     * it is a RequestFactoryInterface, else with a DefaultFactory.
     *
     * @throws ReqException if there is no such handler.
     */
    public synchronized RequestHandlerInterface getHandler(String name) throws Exception {
        RequestHandlerInterface handler = handlers.get(name);
        if (handler == null) {
            Object o;
            try {
                o = Class.forName(name).getDeclaredConstructor().newInstance();
            } catch (Exception e) {
                throw new ReqException("Unknown request handler '" + name + "'", e);
            }
            if (!(o instanceof RequestHandlerInterface))
                throw new ReqException("Class '" + name + "' is not a request handler");
            handler = (RequestHandlerInterface) o;
            register(name, handler, o instanceof RequestFactoryInterface ? (RequestFactoryInterface) o
                    : new DefaultFactory(name));
        }
        return handler;
    }

    /**
     * Returns the request factory of the handler name (see getHandler).
     */
    public synchronized RequestFactoryInterface getFactory(String name) throws Exception {
        getHandler(name);
        return factories.get(name);
    }

    /**
     * Executes the request and sets its output (and the outputs of the requests of a
     * CompositeRequest).
     *
     * @param req A SimpleRequest or a CompositeRequest.
     * @param lastResult The result passed on to the (first) request, or null.
     * @return The request.
     */
    public Request execute(Request req, PCollection lastResult) throws Exception {
        run(req, lastResult);
        return req;
    }

    /**
     * Executes the request and returns its result, which is the handler's output also when the
     * request suppresses it.
     */
    protected PCollection run(Request req, PCollection lastResult) throws Exception {
        if (req.isCompositeRequest())
            return runComposite(req.toCompositeRequest(), lastResult);
        return runSimple(req.toSimpleRequest(), lastResult);
    }

    protected PCollection runComposite(CompositeRequest compReq, PCollection lastResult) throws Exception {
        int semantics = compReq.getSemantics();
        PComposite output = new PComposite();
        output.setName(compReq.getName());
        PComposite all = new PComposite();
        if (lastResult != null)
            all.add(lastResult);
        PCollection last = lastResult;
        for (int i = 0; i < compReq.size(); i++) {
            Request r = compReq.get(i);
            PCollection passed = null;
            if (semantics == JDAFRequestConst.SEMANTICS_LAST)
                passed = last;
            else if (semantics == JDAFRequestConst.SEMANTICS_ALL)
                passed = all;
            else if (semantics != JDAFRequestConst.SEMANTICS_NONE)
                throw new ReqException("Unknown result passing semantics " + semantics);
            PCollection result = run(r, passed);
            last = result;
            if (result != null) {
                all.add(result);
                if (r.getOutput() != null)
                    output.add(r.getOutput());
            }
        }
        compReq.setOutput(output);
        return output;
    }

    protected PCollection runSimple(SimpleRequest req, PCollection lastResult) throws Exception {
        String handlerName = req.getHandlerName();
        String operationName = req.getOperationName();
        long startTime = System.currentTimeMillis();
        long error = 0;
        try {
            RequestHandlerInterface handler = getHandler(handlerName);
            if (req.getInputTransformationSpecification() != null)
                lastResult = transform(req.getInputTransformationSpecification(), req.getInput(), lastResult);
            PCollection result = handler.execute(sessionState, req, lastResult);
            if (req.getOutputTransformationSpecification() != null)
                result = transform(req.getOutputTransformationSpecification(), req.getInput(), result);
            if (result != null && req.getOverrideOutputName() != null)
                result.setName(req.getOverrideOutputName());
            req.setOutput(req.isSuppressOutput() ? null : result);
            ServerLog.logHandlerRequest(this, "execute", handlerName + "." + operationName, null,
                    System.currentTimeMillis() - startTime);
            return result;
        } catch (Exception e) {
            error = 1;
            ServerLog.logError(this, "execute", handlerName + "." + operationName, e.toString(),
                    System.currentTimeMillis() - startTime, e);
            throw e;
        } finally {
            SessionManager.getInstance().updateRequestStat(handlerName, operationName,
                    (System.currentTimeMillis() - startTime) / 1000.0, 1, error);
        }
    }

    protected PCollection transform(String specification, PCollection input, PCollection data) throws Exception {
        RequestTransformationInterface transformation = factory.createRequestTransformation();
        if (transformation == null)
            throw new ReqException("No request transformation for '" + specification + "'");
        transformation.setSpecification(specification);
        return transformation.transform(input, data, sessionState);
    }
}
