package com.vellatra.cbinfo.exception;

/**
 * Exception to handle invalid connect strings
 *
 */
public class CbinfoInvalidConnectionStringException  extends Exception {
	
	/** SerialVersionUID*/
	private static final long serialVersionUID = 1L;
	
	/**
	 * Carries only a message; no cause is chained to it.
	 */
	public CbinfoInvalidConnectionStringException(String msg) {
		super(msg);
	}
}
