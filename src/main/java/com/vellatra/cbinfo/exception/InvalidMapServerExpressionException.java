package com.vellatra.cbinfo.exception;

/**
 * Exception to handle invalid mapserver expressions
 *
 */
public class InvalidMapServerExpressionException  extends Exception {
	
	/** SerialVersionUID*/
	private static final long serialVersionUID = 1L;
	
	/**
	 * Carries only a message; no cause is chained to it.
	 */
	public InvalidMapServerExpressionException(String msg) {
		super(msg);
	}
}
