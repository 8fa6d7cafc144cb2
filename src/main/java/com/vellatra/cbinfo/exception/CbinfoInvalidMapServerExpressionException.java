package com.vellatra.cbinfo.exception;

/**
 * Exception to handle invalid mapserver expressions
 *
 */
public class CbinfoInvalidMapServerExpressionException  extends Exception {
	
	/** SerialVersionUID*/
	private static final long serialVersionUID = 1L;
	
	/**
	 * Carries only a message; no cause is chained to it.
	 */
	public CbinfoInvalidMapServerExpressionException(String msg) {
		super(msg);
	}
}
