package com.vellatra.jdaf.request.server;

import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.session.server.SessionState;

/**
 * Transformation of the data going into or coming out of a request handler. The factory
 * (JDAFFactory.createRequestTransformation) creates one per use; setSpecification gives it the
 * specification of the request before transform is called.
 */
public interface RequestTransformationInterface {

    void setSpecification(String specification) throws Exception;

    /**
     * @param input1 The input of the request (parameters of the transformation).
     * @param input2 The data to transform.
     * @param ss The session the request runs in.
     * @return The transformed data.
     */
    PCollection transform(PCollection input1, PCollection input2, SessionState ss) throws Exception;
}
