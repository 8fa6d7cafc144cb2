/*
 * Turns an exception into a one-row "error" result whose three columns hold the message, the top
 * stack frame as origin and the full printed stack trace, so a failure can be returned in the same
 * row form as ordinary results.
 */
package com.vellatra.cbinfo.util;

import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowMetadata;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

public class RowUtil {

	public static Row getErrorRow(Exception exception, final String definedErrorMessage) {

		Writer resultWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter( resultWriter );
        exception.printStackTrace( printWriter );
        String stackTrace = resultWriter.toString();
		StackTraceElement[] ste = exception.getStackTrace();
		String origin = "not applicable";
		// An exception with no stack frames keeps the "not applicable" origin rather than indexing
		// an empty array.
		if (ste.length >= 1) origin = ste[0].toString();

		ColumnMetadata[] cm = new ColumnMetadata[] {
		    new ColumnMetadata("message", 5),
		    new ColumnMetadata("class", 5),
		    new ColumnMetadata("stacktrace", 5)
		};
		RowMetadata rm = new RowMetadata( "error", cm );
		Row errorRow = rm.createRow( "error-info" );
                // A null defined message falls back to the exception's own localized message.
                if (definedErrorMessage == null) {
                    errorRow.column( 0 ).set( exception.getLocalizedMessage() );
                } else {
                    errorRow.column( 0 ).set( definedErrorMessage );
                }
		errorRow.column( 1 ).set( origin );
		errorRow.column( 2 ).set( stackTrace );
		return errorRow;
	}
}
