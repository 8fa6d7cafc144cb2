/*
 * Connection type for EmbeddedEndpoint that adds nothing to DBConnection except requiring an
 * EmbeddedEndpoint.
 */
package com.vellatra.cbinfo.datasource.impl.embedded;

import com.vellatra.cbinfo.datasource.impl.database.DBConnection;

public class EmbeddedConnection extends DBConnection{

	public EmbeddedConnection(EmbeddedEndpoint endpoint) throws Exception {
		super(endpoint);
	}
}
