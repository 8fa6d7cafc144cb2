/*
 * JUnit tests for MSSQLMapserverConStrCommand.parseConnectString: valid strings are checked field
 * by field, and malformed ones must throw IllegalArgumentException.
 */
package com.vellatra.cbinfo.datasource.impl.mssql.command;

import org.junit.Assert;
import org.junit.Test;

public class MSSQLMapserverConStrCommandTest
{
	
	/**
	 * Parses str and compares all four parsed fields; port and database may be expected as null,
	 * and the two Java asserts only run when assertions are enabled.
	 */
	private void dotestParseConnectString(String str, String server, String port, String database, boolean integratedsecurity)
	{
		assert str != null;
		assert server != null;
		MSSQLMapserverConStrCommand.ConnectElements ce
			= MSSQLMapserverConStrCommand.parseConnectString(str);
		Assert.assertEquals(server, ce.server);
		Assert.assertEquals(port, ce.port);
		Assert.assertEquals(database, ce.database);
		Assert.assertEquals((Boolean)integratedsecurity, (Boolean)ce.integrated_security);
	}

	/**
	 * Parses the string and checks that parsing throws IllegalArgumentException.
	 */
	private void dotestParseConnectStringException(String str, String server, String port, String database, boolean integratedsecurity)
	{
		// Any outcome other than IllegalArgumentException fails: a successful parse either trips a
		// field assertion or reaches Assert.fail, so the expected values only matter in that case.
		try
		{
			dotestParseConnectString(str, server, port, database, integratedsecurity);
		}
		catch (IllegalArgumentException e)
		{
			return;
		}
		Assert.fail("Expected IllegalArgumentException for: " + str);
	}

	
	
	@Test
	public void testParseConnectString()
	{
		// The instance name after the backslash stays part of the server.
		dotestParseConnectString("dbserver.example\\sql2005:1435;databaseName=em_153;loginTimeout=5"
		                        , "dbserver.example\\sql2005", "1435", "em_153", false);
		
		// Only the presence of digits is checked, so ports 1 and 65535 both come back as given.
		dotestParseConnectString("dbserver.example\\sql2005:1;databaseName=em_153;loginTimeout=5"
		                        , "dbserver.example\\sql2005", "1", "em_153", false);
		dotestParseConnectString("dbserver.example\\sql2005:65535;databaseName=em_153;loginTimeout=5"
		                        , "dbserver.example\\sql2005", "65535", "em_153", false);
		// Without a colon the port stays null and the server ends at the first ';'.
		dotestParseConnectString("dbserver.example\\sql2005;databaseName=em_153;loginTimeout=5"
		                        , "dbserver.example\\sql2005", null, "em_153", false);
		// databaseName is found when it is not the first option and when it ends the string.
		dotestParseConnectString("dbserver.example\\sql2005;loginTimeout=5;databaseName=em_153"
		                        , "dbserver.example\\sql2005", null, "em_153", false);
		// The IntegratedSecurity key and its true/false value match regardless of case.
		dotestParseConnectString("dbserver.example\\sql2005;loginTimeout=5;databaseName=em_153;IntegratedSecurity=FaLSe"
		                        , "dbserver.example\\sql2005", null, "em_153", false);
		dotestParseConnectString("dbserver.example\\sql2005;loginTimeout=5;databaseName=em_153;IntegratedSecurity=TRuE"
		                        , "dbserver.example\\sql2005", null, "em_153", true);
	}

	/**
	 * Covers a port with no database, an empty and a non-digit port, and strings with no ';' at
	 * all.
	 */
	@Test
	public void testParseConnectStringException()
	{
		// missing database
		dotestParseConnectStringException("dbserver.example\\sql2005:1435;loginTimeout=5"
		                        , "dbserver.example\\sql2005", "1435", null, false);
		// no port number
		dotestParseConnectStringException("dbserver.example\\sql2005:;databaseName=em_153;loginTimeout=5"
		                        , "dbserver.example\\sql2005", "1435", null, false);
		// invalid port number
		dotestParseConnectStringException("dbserver.example\\sql2005:A;databaseName=em_153;loginTimeout=5"
		                        , "dbserver.example\\sql2005", "1435", null, false);
		// missing database
		dotestParseConnectStringException("dbserver.example\\sql2005:1234"
		                        , "dbserver.example\\sql2005", "1435", null, false);
		// missing database
		dotestParseConnectStringException("dbserver.example\\sql2005"
		                        , "dbserver.example\\sql2005", "1435", null, false);
	}
}
