package com.vellatra.jdaf.exception;

/**
 * Thrown when a request asks for something the handler does not support.
 */
public class CbinfoInvalidRequestException extends Exception {

	private static final long serialVersionUID = 1L;

	public CbinfoInvalidRequestException(String msg) {
		super(msg);
	}
}
