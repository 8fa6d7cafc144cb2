package com.esri.sde.sdk.client;

/**
 * Stand-in for the exception of the ArcSDE client (com.esri.sde.sdk.client), part of the
 * in-process replacement of an ArcSDE server. Every failure of the replacement is thrown as one,
 * with its details in an SeError.
 */
public class SeException extends Exception {

	private static final long serialVersionUID = 1L;

	private SeError error;

	SeException(int code, String message, String description) {
		super(message);
		this.error = new SeError(code, message, description);
	}

	public SeError getSeError() {
		return error;
	}
}
