/*
 * Builds an exception whose message starts with a fixed text chosen by a numeric error code,
 * followed by a detail text from the caller, the cause's message, or both. Each public code
 * constant is an index into errorMessages, so the code values and the array order must stay
 * aligned.
 */
package com.vellatra.cbinfo.servlet.pagedispatcher;

@SuppressWarnings("serial")
public class PageException extends Exception {
	// static error codes
	public static final int PAGE_NOT_FOUND = 0;
	public static final int TRANSFORM_FAILED = 1;
	public static final int IO_ERROR = 2;
	public static final int CONFIG_ERROR = 3;
	public static final int ATTRIBUTE_ERROR = 4;
	public static final int DUPLICATE_PAGE_NAME = 5;
	public static final int PAGECONTENT_IS_COMPOSITE = 6;
	public static final int MULTIPLE_DEFAULT_PAGES = 7;
	public static final int FILE_DOES_NOT_EXIST = 8;
	public static final int COULD_NOT_CONVERT_TO_XML_STRING = 9;

	// the error messages, organized by their associated code
	static final String[] errorMessages = {
		"PAGE NOT FOUND",
		"TRANSFORM FAILED",
		"I/O ERROR",
		"CONFIGURATION ERROR",
		"ATTRIBUTE NOT FOUND",
		"DUPLICATE PAGE NAME",
		"PAGE CONTENT IS COMPOSITE",
		"MULTIPLE DEFAULT PAGES ENCOUNTERED",
		"FILE DOES NOT EXIST",
		"COULD NOT CONVERT TO XML STRING"
	};

	public PageException(String m, int errorcode)
	{
		// The errorcode must be between 0 and 9, matching the array; any other value throws
		// ArrayIndexOutOfBoundsException while the exception is being built.
		super(errorMessages[errorcode] + ", additional error message: " + m);
	}
	public PageException(Exception e, int errorcode)
	{
		super(errorMessages[errorcode] + ", additional error message: " + e.getMessage());
		// Only the cause's message goes into this exception's text, so the cause's stack trace is
		// printed to standard error at construction time.
		e.printStackTrace(System.err);
	}
	public PageException(Exception e, String m, int errorcode)
	{
		super(errorMessages[errorcode] + ", : " + m + " error message: " + e.getMessage());
		e.printStackTrace(System.err);
	}
}
