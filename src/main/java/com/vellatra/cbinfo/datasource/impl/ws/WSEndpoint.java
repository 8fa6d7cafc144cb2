/*
 * Holds one web service's URL and the login settings that connections made by createConnection are
 * built from. The auth type starts as Basic and has no setter, while user, password and
 * certificate use are set after construction.
 */
package com.vellatra.cbinfo.datasource.impl.ws;

import com.vellatra.cbinfo.datasource.configuration.StandardEndpointContext;
import com.vellatra.cbinfo.datasource.interfaces.Connection;
import com.vellatra.cbinfo.datasource.interfaces.Endpoint;

/**
 * Settings shared by every datasource on one web service: the service URL, the credentials sent
 * with each request and whether a client certificate is used.
 */
public class WSEndpoint extends StandardEndpointContext implements Endpoint {

	public static final String AUTH_BASIC = "Basic";

	private String service = null;
	private String authType = AUTH_BASIC;
	private String authUser = null;
	private String authPassword = null;
	private boolean useCertificate = false;

	public WSEndpoint(String service) {
		super();
		this.service = service;
	}

	public Connection createConnection() throws Exception {
		return new WSConnection(this);
	}

	/**
	 * Only the service URL is cleared, so getService returns null afterwards while the credentials
	 * and the certificate flag keep their values.
	 */
	public void remove() throws Exception {
		service = null;
	}

	public String getService() {
		return service;
	}

	public String getAuthType() {
		return authType;
	}

	public String getAuthUser() {
		return authUser;
	}

	public void setAuthUser(String authUser) {
		this.authUser = authUser;
	}

	public String getAuthPassword() {
		return authPassword;
	}

	public void setAuthPassword(String authPassword) {
		this.authPassword = authPassword;
	}

	public boolean isUseCertificate() {
		return useCertificate;
	}

	public void setUseCertificate(boolean useCertificate) {
		this.useCertificate = useCertificate;
	}
}
