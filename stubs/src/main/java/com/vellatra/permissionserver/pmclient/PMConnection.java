package com.vellatra.permissionserver.pmclient;

import com.vellatra.permissionserver.api.PMPrincipal;

/**
 * Stand-in for the client connection to the separate permission server (a sign-in service that
 * is not rebuilt and that no registry serves). It contacts nothing, so the connection settings
 * are not kept: the anonymous principal it hands out carries no permissions and no attributes,
 * so it grants nothing by itself; what an anonymous user may reach is decided by the program's
 * own permission levels.
 */
public class PMConnection {

	public PMConnection(String systemId, String key, String pmServiceHost, String pmService) {
	}

	/**
	 * A new anonymous principal with no permissions.
	 */
	public PMPrincipal getAnonymousPrincipal() {
		return new PMPrincipal("anonymous", "anonymous", true);
	}
}
