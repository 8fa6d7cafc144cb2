/*
 * Runs JUnit 4 tests of three string helpers in MapServerUtils, comparing each result with a fixed
 * expected string. Each test method passes input and expected pairs to a private helper. That
 * helper checks that neither argument is null, which takes effect only when Java assertions are
 * enabled, and then calls Assert.assertEquals on the result. Only helpers that need no
 * configuration are called, so the tests do not depend on the global parameter store.
 */
package com.vellatra.cbinfo.request.server.mapserver;

import org.junit.Assert;
import org.junit.Test;

public class MapServerUtilsTest {

	private void dotestQuoteStringDouble( String str, String expected ) {
		assert str != null;
		assert expected != null;
		Assert.assertEquals( expected, MapServerUtils.quoteMapserver6StringDouble( str ) );
	}


	@Test
	public void testQuoteStringDouble( ) {
		// Empty text and text without a double quote or backslash come back unchanged, with no
		// surrounding quotes added.
		dotestQuoteStringDouble( "", ""  );
		dotestQuoteStringDouble( "abc", "abc"  );
		// An apostrophe is not escaped, because only double quotes and backslashes are.
		dotestQuoteStringDouble( "'", "'"  );
		dotestQuoteStringDouble( "\"", "\\\"" );
		dotestQuoteStringDouble( "\\", "\\\\" );
		// With mixed input, the apostrophe stays as it is while the double quote and the backslash
		// each get a leading backslash.
		dotestQuoteStringDouble( "'\"\\", "'\\\"\\\\"  );		
	}
	
	private void dotestQuoteMapserver5String( String str, String expected ) {
		assert str != null;
		assert expected != null;
		Assert.assertEquals( expected, MapServerUtils.quoteMapserver5String( str ) );
	}


	@Test
	public void testQuoteMapserver5String( ) {
		// Version-5 quoting wraps even the empty string, giving a pair of double quotes.
		dotestQuoteMapserver5String( "", "\"\""  );
		dotestQuoteMapserver5String( "abc", "\"abc\""  );
		dotestQuoteMapserver5String( "'", "\"'\""  );
		// A double quote in the input switches the wrapping to single quotes, with nothing escaped
		// inside.
		dotestQuoteMapserver5String( "\"", "'\"'" );
		// A backslash is kept as is, and double quotes are still used for wrapping.
		dotestQuoteMapserver5String( "\\", "\"\\\"" );
		// The input contains a double quote, so it is wrapped in single quotes even though it also
		// holds an apostrophe.
		dotestQuoteMapserver5String( "'\"\\", "''\"\\'"  );		
	}

	private void dotestHidePassword( String str, String expected ) {
		assert str != null;
		assert expected != null;
		Assert.assertEquals( expected, MapServerUtils.hidePassword( str ) );
	}


	@Test
	public void testHidePassword( ) {
		// Input without "pwd=" passes through unchanged, including the empty string.
		dotestHidePassword( "", ""  );
		dotestHidePassword( "abc", "abc"  );
		dotestHidePassword( "pwd=sekrit;", "pwd=*****;"  );
        // Inside a long multi-line error report, only the text from "pwd=" to the next ';' is
        // masked. The uid, database and every other line must stay exactly as they were.
        dotestHidePassword("</ServiceException>\n" +
				"</ServiceExceptionReport>\n" +
				"\n" +
				"<?xml version='1.0' encoding=\"ISO-8859-1\" standalone=\"no\" ?>\n" +
				"<!DOCTYPE ServiceExceptionReport SYSTEM \"http://schemas.opengis.net/wms/1.1.1/exception_1_1_1.dtd\">\n" +
				"<ServiceExceptionReport version=\"1.1.1\">\n" +
				"<ServiceException>\n" +
				"msDrawMap(): Image handling error. Failed to draw layer named &#39;matrikel_label&#39;.\n" +
				"msMSSQL2008LayerOpen(): Query error. Couldnt make connection to MS SQL Server 2008 with connect string &#39;server=mssql\n" +
				"db01.sql.example\\SQL2008r2;uid=demo_user;pwd=demo_password;database=demo_db;Integrated Security=false&#39;.\n" +
				"&lt;br&gt;\n" +
				"Error reported was &#39;[Microsoft][ODBC SQL Server Driver][DBNETLIB]SQL Server does not exist or access denied.&#39;.\n" +
				"&lt;br&gt;\n" +
				"\n" +
				"This error occured when trying to make a connection to the specified SQL server.\n" +
				"&lt;br&gt;\n" +
				"Most commonly this is caused by &lt;br&gt;\n" +
				"(1) incorrect connection string &lt;br&gt;\n" +
				"(2) you didnt specify a &#39;user id=...&#39; in your connection string &lt;br&gt;\n" +
				"(3) SQL server isnt running &lt;br&gt;\n" +
				"(4) TCPIP not enabled for SQL Client or server &lt;br&gt;\n" +
				"\n" +
				"\n" +
				"</ServiceException>\n" +
				"</ServiceExceptionReport>\n",
				"</ServiceException>\n" +
						"</ServiceExceptionReport>\n" +
						"\n" +
						"<?xml version='1.0' encoding=\"ISO-8859-1\" standalone=\"no\" ?>\n" +
						"<!DOCTYPE ServiceExceptionReport SYSTEM \"http://schemas.opengis.net/wms/1.1.1/exception_1_1_1.dtd\">\n" +
						"<ServiceExceptionReport version=\"1.1.1\">\n" +
						"<ServiceException>\n" +
						"msDrawMap(): Image handling error. Failed to draw layer named &#39;matrikel_label&#39;.\n" +
						"msMSSQL2008LayerOpen(): Query error. Couldnt make connection to MS SQL Server 2008 with connect string &#39;server=mssql\n" +
						"db01.sql.example\\SQL2008r2;uid=demo_user;pwd=*****;database=demo_db;Integrated Security=false&#39;.\n" +
						"&lt;br&gt;\n" +
						"Error reported was &#39;[Microsoft][ODBC SQL Server Driver][DBNETLIB]SQL Server does not exist or access denied.&#39;.\n" +
						"&lt;br&gt;\n" +
						"\n" +
						"This error occured when trying to make a connection to the specified SQL server.\n" +
						"&lt;br&gt;\n" +
						"Most commonly this is caused by &lt;br&gt;\n" +
						"(1) incorrect connection string &lt;br&gt;\n" +
						"(2) you didnt specify a &#39;user id=...&#39; in your connection string &lt;br&gt;\n" +
						"(3) SQL server isnt running &lt;br&gt;\n" +
						"(4) TCPIP not enabled for SQL Client or server &lt;br&gt;\n" +
						"\n" +
						"\n" +
						"</ServiceException>\n" +
						"</ServiceExceptionReport>\n");
	}
}
