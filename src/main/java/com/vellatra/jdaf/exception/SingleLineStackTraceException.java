package com.vellatra.jdaf.exception;

/**
 * An error in the user's request (such as an unknown name) rather than in the program: its stack
 * trace is cut to the one frame that threw it, so logs and error pages show a single line.
 */
public class SingleLineStackTraceException extends Exception {

	private static final long serialVersionUID = 1L;

	public SingleLineStackTraceException(String msg) {
		super(msg);
	}

	@Override
	public synchronized Throwable fillInStackTrace() {
		super.fillInStackTrace();
		StackTraceElement[] st = getStackTrace();
		if (st.length > 1) {
			setStackTrace(new StackTraceElement[] { st[0] });
		}
		return this;
	}
}
