package com.vellatra.jdaf.request.pub;

/**
 * Base class of the request factories of the handlers.
 */
public abstract class RequestFactory implements RequestFactoryInterface {

    public RequestFactory() {
    }

    @Override
    public abstract SimpleRequest createSimpleRequest(String oprName) throws Exception;
}
