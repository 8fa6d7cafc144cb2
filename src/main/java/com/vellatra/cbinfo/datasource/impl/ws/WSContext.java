package com.vellatra.cbinfo.datasource.impl.ws;

import com.vellatra.cbinfo.datasource.configuration.StandardDatasourceContext;
import com.vellatra.cbinfo.util.XMLTools2;
import com.vellatra.jdaf.global.StringUtil;

import org.w3c.dom.Node;

/**
 * Per-datasource web service settings. The request itself is described by each command; the
 * context holds the endpoint, the geometry column and the debug flag.
 */
public class WSContext extends StandardDatasourceContext {

	private static final String DEBUG = "debug";

	private boolean debug = false;

	public WSContext(Node xmlConfig, WSEndpoint endpoint) throws Exception {
		super(xmlConfig, endpoint);
		// A non-empty debug element wins; otherwise the endpoint's debug flag applies.
		String debugStr = XMLTools2.getNodeValue(xmlConfig, DEBUG);
		if (debugStr != null && !debugStr.equals(""))
			debug = StringUtil.isTrue(debugStr);
		else
			debug = endpoint.isDebug();
	}

	public boolean isDebug() {
		return debug;
	}
}
