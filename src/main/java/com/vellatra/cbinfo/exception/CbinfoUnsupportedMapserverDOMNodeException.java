/*
 * Checked exception that can be raised with or without a message; both constructors pass straight
 * to Exception.
 */
package com.vellatra.cbinfo.exception;

public class CbinfoUnsupportedMapserverDOMNodeException  extends Exception {
	
	/** SerialVersionUID*/
	private static final long serialVersionUID = 1L;
	
	public CbinfoUnsupportedMapserverDOMNodeException() {
		super();
	}
	
	public CbinfoUnsupportedMapserverDOMNodeException(String msg) {
		super(msg);
	}
}
