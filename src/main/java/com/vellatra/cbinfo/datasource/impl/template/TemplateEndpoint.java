/*
 * Endpoint for the template datasource. Each createConnection call returns a new
 * TemplateConnection bound to this endpoint, and remove does nothing.
 */
package com.vellatra.cbinfo.datasource.impl.template;

import com.vellatra.cbinfo.datasource.configuration.StandardEndpointContext;
import com.vellatra.cbinfo.datasource.interfaces.Connection;
import com.vellatra.cbinfo.datasource.interfaces.Endpoint;

public class TemplateEndpoint extends StandardEndpointContext implements Endpoint {
	private String name=null;
	
	public TemplateEndpoint() {
		super();
	}

	public Connection createConnection() throws Exception
	{
		return new TemplateConnection(this);
	}

	public void remove() throws Exception {
		// implement removing of this endpoint

	}
}
