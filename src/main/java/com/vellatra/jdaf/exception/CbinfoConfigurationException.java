package com.vellatra.jdaf.exception;

/**
 * Thrown when the site's configuration (parameters or configuration files) is wrong or
 * incomplete, so that the operation can not go on until it is fixed.
 */
public class CbinfoConfigurationException extends Exception {

	private static final long serialVersionUID = 1L;

	public CbinfoConfigurationException(String msg) {
		super(msg);
	}
}
