package com.esri.sde.sdk.client;

/**
 * Stand-in for an object id of the ArcSDE client (com.esri.sde.sdk.client), part of the
 * in-process replacement of an ArcSDE server. The callers hand it to setState as the
 * differences id, where -1 means no differences.
 */
public class SeObjectId {

	private long id;

	public SeObjectId(long id) {
		this.id = id;
	}

	long longValue() {
		return id;
	}
}
