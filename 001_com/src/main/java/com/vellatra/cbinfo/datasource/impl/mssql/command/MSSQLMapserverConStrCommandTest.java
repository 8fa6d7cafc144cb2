/*
 * Tests MSSQLMapserverConStrCommand.parseConnectString. Valid strings check the parsed server,
 * port and database, covering ports 1 and 65535, no port, and databaseName given after another
 * option. Invalid strings must throw IllegalArgumentException. The exception helper reuses the
 * positive helper, so its expected values only matter if parsing unexpectedly succeeds.
 */
package com.vellatra.cbinfo.datasource.impl.mssql.command;

import org.junit.Assert;
import org.junit.Test;

public class MSSQLMapserverConStrCommandTest
{

  private void dotestParseConnectString(String str,
      String server,
      String port,
      String database)
  {
    // These Java assert checks only run when assertions are enabled.
    assert(str!=null);
    assert(server!=null);

    MSSQLMapserverConStrCommand.ConnectElements ce=MSSQLMapserverConStrCommand.parseConnectString(str);
    Assert.assertEquals(server,ce.server);
    // Port is compared as a string and expected to be null when absent.
    Assert.assertEquals(port,ce.port);
    Assert.assertEquals(database,ce.database);

  }

  /**
   * Parses the string and checks that parsing throws IllegalArgumentException.
   */
  private void dotestParseConnectStringException(String str,
      String server,
      String port,
      String database)
  {
    // If parsing succeeds, the equality checks run first, so a mismatch fails there with its own
    // message before Assert.fail is reached.
    try
    {
      dotestParseConnectString(str,server,port,database);
    }
    catch(IllegalArgumentException e)
    {
      return;
    }
    Assert.fail("Expected IllegalArgumentException for: "+str);
  }

  @Test
  public void testParseConnectString()
  {
    dotestParseConnectString("dbhost.example\\instance1:1435;databaseName=em_153;loginTimeout=5",
                             "dbhost.example\\instance1",
                             "1435",
                             "em_153");

    dotestParseConnectString("dbhost.example\\instance1:1;databaseName=em_153;loginTimeout=5",
        "dbhost.example\\instance1",
        "1",
        "em_153");

    dotestParseConnectString("dbhost.example\\instance1:65535;databaseName=em_153;loginTimeout=5",
        "dbhost.example\\instance1",
        "65535",
        "em_153");

    dotestParseConnectString("dbhost.example\\instance1;databaseName=em_153;loginTimeout=5",
        "dbhost.example\\instance1",
        null,
        "em_153");

    dotestParseConnectString("dbhost.example\\instance1;loginTimeout=5;databaseName=em_153",
        "dbhost.example\\instance1",
        null,
        "em_153");
  }

  @Test
  public void testParseConnectStringException()
  {
    dotestParseConnectStringException("dbhost.example\\instance1:1435;loginTimeout=5",
                             "dbhost.example\\instance1",
                             "1435",
                             null);

    // An empty port after the colon and a letter as port both throw from the port check.
    dotestParseConnectStringException("dbhost.example\\instance1:;databaseName=em_153;loginTimeout=5",
        "dbhost.example\\instance1",
        "1435",
        null);

    dotestParseConnectStringException("dbhost.example\\instance1:A;databaseName=em_153;loginTimeout=5",
        "dbhost.example\\instance1",
        "1435",
        null);

    // A valid port but no semicolon fails for the missing database name; with neither colon nor
    // semicolon the last case fails the same way.
    dotestParseConnectStringException("dbhost.example\\instance1:1234",
        "dbhost.example\\instance1",
        "1435",
        null);

    dotestParseConnectStringException("dbhost.example\\instance1",
        "dbhost.example\\instance1",
        "1435",
        null);
  }

}
