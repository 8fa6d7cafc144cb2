/*
 * Flips the marked flag of the server session whose id is in input column 0, and returns an empty
 * column as the reply.
 */
package com.vellatra.cbinfo.request.server.system;

import com.vellatra.cbinfo.session.server.CBInfoServerSession;
import com.vellatra.cbinfo.session.server.CBInfoSessionManager;
import com.vellatra.jdaf.pcollection.Column;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.request.pub.SimpleRequest;

public class SystemToggleMarkSession extends SystemRequest {
	
	@Override
	public PCollection execute(SimpleRequest req) throws Exception {

		String sessionid = req.getInput().toRow().column(0).toString();
		
		
		CBInfoSessionManager sesMan = CBInfoSessionManager.getInstance();
		CBInfoServerSession ses = sesMan.getSession(sessionid);

		// Each call inverts the current flag, so two calls restore the original state.
		ses.setMarked(!ses.isMarked());
		
		return new Column("");		
	}

}
