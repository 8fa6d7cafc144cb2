/*
 * Checked exception that only passes a message string to Exception.
 */
package com.vellatra.cbinfo.exception;

public class CbinfoInvalidJavaVersionException extends Exception {
	
	/** SerialVersionUID*/
	private static final long serialVersionUID = 1L;
	
	public CbinfoInvalidJavaVersionException(String msg) {
		super(msg);
	}
}
