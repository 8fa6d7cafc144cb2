/*
 * Request handler that does nothing: every call returns null, whatever the session, request or
 * previous result.
 */
package com.vellatra.cbinfo.request.server;

import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.request.pub.SimpleRequest;
import com.vellatra.jdaf.request.server.RequestHandlerInterface;
import com.vellatra.jdaf.session.server.SessionState;

public class DummyHandler implements RequestHandlerInterface
{
	/**
	 * Never inspects the operation name; all operations are answered alike.
	 */
	public PCollection execute(SessionState ss, SimpleRequest req, PCollection lastResult) throws Exception 
	{
		return null;
	}
}
