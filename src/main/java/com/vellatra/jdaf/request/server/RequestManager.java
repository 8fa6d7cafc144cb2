package com.vellatra.jdaf.request.server;

import com.vellatra.jdaf.expression.Predicate;
import com.vellatra.jdaf.global.JDAFParam;
import com.vellatra.jdaf.log.server.ServerLog;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.PComposite;
import com.vellatra.jdaf.pcollection.Row;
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
import com.vellatra.jdaf.xml.XmlBuilder;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

/**
 * Holds the request handlers of one session, each registered under a name with its request
 * factory, and executes requests on them.
 */
public class RequestManager {

    protected JDAFFactory factory;
    protected SessionState sessionState = null;
    protected Hashtable<String, RequestHandlerInterface> handlers = new Hashtable<String, RequestHandlerInterface>();
    protected Hashtable<String, RequestFactoryInterface> factories = new Hashtable<String, RequestFactoryInterface>();
    /** The XML request log (jdaf.log.xmllog) being written, or null. */
    protected static String xmlLogFile = null;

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
            logXml(req, null);
            ServerLog.logHandlerRequest(this, "execute", handlerName + "." + operationName, null,
                    System.currentTimeMillis() - startTime);
            return result;
        } catch (Exception e) {
            error = 1;
            logXml(req, e.getMessage() == null ? e.toString() : e.getMessage());
            ServerLog.logError(this, "execute", handlerName + "." + operationName, e.toString(),
                    System.currentTimeMillis() - startTime, e);
            throw e;
        } finally {
            SessionManager.getInstance().updateRequestStat(handlerName, operationName,
                    (System.currentTimeMillis() - startTime) / 1000.0, 1, error);
        }
    }

    /**
     * Appends the request with its input and output, or with its fault (not null for a failed
     * request), to the XML request log that jdaf.log.xmllog names, if it passes
     * jdaf.log.xmllogfilter and jdaf.log.xmlloginputexprfilter. A newly named
     * log is started with its root element. The first request after the name changes or is emptied
     * (the admin stop request itself) closes the root element of the log written so far, so a
     * stopped log is a whole XML document, and an open one is not yet.
     */
    protected static void logXml(SimpleRequest req, String fault) {
        String file = JDAFParam.getStringValue(JDAFParam.JDAF_LOG_XMLLOG);
        if (xmlLogFile == null && (file == null || file.equals("")))
            return;
        synchronized (RequestManager.class) {
            try {
                if (xmlLogFile != null && !xmlLogFile.equals(file)) {
                    Files.write(Paths.get(xmlLogFile), "</xmllog>\n".getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
                    xmlLogFile = null;
                }
                if (file == null || file.equals(""))
                    return;
                if (xmlLogFile == null) {
                    Files.write(Paths.get(file), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<xmllog>\n".getBytes(StandardCharsets.UTF_8));
                    xmlLogFile = file;
                }
                if (!xmlLogPasses(req))
                    return;
                XmlBuilder xb = new XmlBuilder();
                xb.setHeader(false, false, null);
                Files.write(Paths.get(file), xb.buildRequest(req, fault).getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
            } catch (Exception e) {
                ServerLog.logError(RequestManager.class, "logXml", file, e.toString(), e);
            }
        }
    }

    /**
     * jdaf.log.xmllogfilter: a comma separated list of (parts of) handler or operation names.
     * jdaf.log.xmlloginputexprfilter: a boolean expression on the input row, or else a comma
     * separated list of input values (such as the session id that the admin's session filter
     * sets). An empty filter passes every request.
     */
    protected static boolean xmlLogPasses(SimpleRequest req) throws Exception {
        String filter = JDAFParam.getStringValue(JDAFParam.XMLLOGFILTER).trim();
        boolean pass = filter.equals("");
        for (String f : filter.split("\\s*,\\s*"))
            pass |= !f.equals("") && (req.getHandlerName().contains(f) || req.getOperationName().contains(f));
        filter = JDAFParam.getStringValue(JDAFParam.XMLLOGINPUTEXPRFILTER).trim();
        if (!pass || filter.equals(""))
            return pass;
        if (req.getInput() == null || !req.getInput().isRow())
            return false;
        Row row = req.getInput().toRow();
        try {
            return new Predicate(filter).evaluate(row);
        } catch (Exception e) {
            List<String> values = Arrays.asList(filter.split("\\s*,\\s*"));
            for (int i = 0; i < row.size(); i++)
                if (values.contains(row.column(i).toString()))
                    return true;
            return false;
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
