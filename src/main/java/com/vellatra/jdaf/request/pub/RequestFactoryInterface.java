package com.vellatra.jdaf.request.pub;

/**
 * Creates the requests of one handler. A factory is registered together with its handler in the
 * RequestManager, and SessionFacade.prepareRequest asks it for a new request.
 */
public interface RequestFactoryInterface {

    /**
     * Returns a new request for the operation, with the input the operation expects (if any).
     */
    SimpleRequest createSimpleRequest(String oprName) throws Exception;
}
