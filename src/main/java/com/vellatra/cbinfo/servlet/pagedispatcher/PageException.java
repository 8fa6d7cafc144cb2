/*
 * Signals page configuration and dispatch errors with an integer code; each constructor prefixes
 * its message with the errorMessages text at that code.
 */
package com.vellatra.cbinfo.servlet.pagedispatcher;

public class PageException extends Exception {
	
	private static final long serialVersionUID = 1L;
	static public final int PAGE_NOT_FOUND = 0;
	static public final int TRANSFORM_FAILED = 1;
	static public final int IO_ERROR = 2;
	static public final int CONFIG_ERROR = 3;
	static public final int ATTRIBUTE_ERROR = 4;
	static public final int DUPLICATE_PAGE_NAME = 5;
	static public final int PAGECONTENT_IS_COMPOSITE = 6;
	static public final int MULTIPLE_DEFAULT_PAGES = 7;
	static public final int FILE_DOES_NOT_EXIST = 8;
	static public final int COULD_NOT_CONVERT_TO_XML_STRING = 9;

	/**
	 * Indexed by the code constants, so the order must match them; a code outside 0 to 9 throws
	 * ArrayIndexOutOfBoundsException while the message is built.
	 */
	static final String[]errorMessages = {"PAGE NOT FOUND",
			"TRANSFORM FAILED",
			"I/O ERROR",
			"CONFIGURATION ERROR",
			"ATTRIBUTE NOT FOUND",
			"DUPLICATE PAGE NAME",
			"PAGE CONTENT IS COMPOSITE",
			"MULTIPLE DEFAULT PAGES ENCOUNTERED",
			"FILE DOES NOT EXIST",
			"COULD NOT CONVERT TO XML STRING"};
	
	public PageException(String s, int error){
		// Example: ("x", CONFIG_ERROR) gives "CONFIGURATION ERROR, additional error message: x".
		super(errorMessages[error] + ", additional error message: "+ s);
	}

	public PageException(Exception e, int error){
		super(errorMessages[error] + ", additional error message: "+ e.getMessage());
	}

	public PageException(Exception e, String s, int error){
		super(errorMessages[error] + ", : " + s + " error message: "+ e.getMessage());
	}
}
