package com.vellatra.jdaf.request.pub;

/**
 * Factory for handlers that need no prepared input: it creates an empty request for the given
 * handler name and the operation.
 */
public class DefaultFactory extends RequestFactory {

    protected String handlerName;

    public DefaultFactory(String handlerName) {
        super();
        this.handlerName = handlerName;
    }

    @Override
    public SimpleRequest createSimpleRequest(String oprName) {
        return new SimpleRequest(handlerName, oprName);
    }

    public String getHandlerName() {
        return handlerName;
    }
}
