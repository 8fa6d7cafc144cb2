package com.vellatra.jdaf.request.pub;

import com.vellatra.jdaf.pcollection.PCollection;

import java.util.Vector;

/**
 * A list of requests executed in the order they are added. The semantics (JDAFRequestConst)
 * decide which result each request gets from the requests before it. The output is a PComposite
 * with the outputs of the requests whose output is not suppressed.
 */
public class CompositeRequest extends Request {

    private static final long serialVersionUID = 1L;

    protected int semantics;
    protected Vector<Request> requests = new Vector<Request>();
    protected PCollection output = null;

    /**
     * @param semantics One of JDAFRequestConst.SEMANTICS_NONE, SEMANTICS_LAST or SEMANTICS_ALL.
     */
    public CompositeRequest(int semantics) {
        this.semantics = semantics;
    }

    public int getSemantics() {
        return semantics;
    }

    public void add(Request req) {
        requests.add(req);
    }

    public int size() {
        return requests.size();
    }

    public Request get(int index) {
        return requests.get(index);
    }

    /**
     * The first request with the name, or null.
     */
    public Request getRequest(String name) {
        for (int i = 0; i < requests.size(); i++) {
            Request r = requests.get(i);
            if (name.equals(r.getName()))
                return r;
        }
        return null;
    }

    @Override
    public PCollection getOutput() {
        return output;
    }

    public void setOutput(PCollection output) {
        this.output = output;
    }
}
