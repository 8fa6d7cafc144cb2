package com.vellatra.jdaf.request.pub;

import com.vellatra.jdaf.pcollection.PCollection;

import java.io.Serializable;

/**
 * A request to the JDAF request handlers: either a SimpleRequest for one handler operation or a
 * CompositeRequest holding several requests that run in order.
 */
public abstract class Request implements Serializable {

    private static final long serialVersionUID = 1L;

    protected String name = null;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The result of the request once it has been executed, or null.
     */
    public abstract PCollection getOutput();

    public boolean isSimpleRequest() {
        return this instanceof SimpleRequest;
    }

    public boolean isCompositeRequest() {
        return this instanceof CompositeRequest;
    }

    /**
     * Callers test isSimpleRequest() first; any other request fails the cast.
     */
    public SimpleRequest toSimpleRequest() {
        return (SimpleRequest) this;
    }

    /**
     * Callers test isCompositeRequest() first; any other request fails the cast.
     */
    public CompositeRequest toCompositeRequest() {
        return (CompositeRequest) this;
    }
}
