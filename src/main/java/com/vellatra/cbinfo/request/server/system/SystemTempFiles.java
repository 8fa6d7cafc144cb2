/*
 * Returns the listing of the application's WEB-INF/tmp directory, leaving the lookup and result
 * wrapping to SystemUtils.
 */
package com.vellatra.cbinfo.request.server.system;

import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.request.pub.SimpleRequest;

public class SystemTempFiles extends SystemRequest {
	
	@Override
	public PCollection execute(SimpleRequest req) throws Exception {
		return SystemUtils.applDirectoryToSystemJDAFResult("WEB-INF/tmp");
	}


}
