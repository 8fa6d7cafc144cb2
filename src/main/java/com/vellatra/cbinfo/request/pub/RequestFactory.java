/*
 * Wraps a handler name, an operation name and an input row into one SimpleRequest through a single
 * static helper.
 */
package com.vellatra.cbinfo.request.pub;

import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.request.pub.SimpleRequest;

public class RequestFactory {

    public static SimpleRequest createRequest(String handlerName, String operationName, Row inputRow) {
        SimpleRequest req = new SimpleRequest(handlerName, operationName);
        req.setInput(inputRow);
        return req;
    }

}
