package com.esri.sde.sdk.client;

import java.io.Serializable;

/**
 * Stand-in for a version of the ArcSDE client (com.esri.sde.sdk.client), part of the in-process
 * replacement of an ArcSDE server. A version names the state that reads and writes are directed
 * at through setState. Each database of the replacement holds the default version, owned by
 * "sde", whose state is the tables' current content; SeConnection.getVersionList finds it.
 */
public class SeVersion implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String owner;
	private long stateId;

	SeVersion(String name, String owner, long stateId) {
		this.name = name;
		this.owner = owner;
		this.stateId = stateId;
	}

	public String getName() {
		return name;
	}

	String getOwner() {
		return owner;
	}

	public long getStateId() {
		return stateId;
	}
}
