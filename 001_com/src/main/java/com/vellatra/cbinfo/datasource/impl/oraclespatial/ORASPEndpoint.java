/*
 * Oracle Spatial endpoint: a database endpoint whose type is fixed to oracle and which also
 * carries an optional TNS name. The factory reads that name from the tnsname element, and the
 * extract and mapfile commands append it to the login as @name, leaving it out when it is null.
 */
package com.vellatra.cbinfo.datasource.impl.oraclespatial;

import com.vellatra.cbinfo.datasource.impl.database.DBEndpoint;

public class ORASPEndpoint extends DBEndpoint
{
  /*----------------------------------------------------------------------*\
  |*				Constants			*|
  \*----------------------------------------------------------------------*/
  public static final String DBTYPE = "oracle";

  /*----------------------------------------------------------------------*\
  |*				Attributes			*|
  \*----------------------------------------------------------------------*/
  private String tnsName = null;

  /*----------------------------------------------------------------------*\
  |*				Constructors			*|
  \*----------------------------------------------------------------------*/
  public ORASPEndpoint() throws Exception
  {
    super();
    // Runs after super(), so this value replaces whatever type the base constructor left.
    setDbType(DBTYPE);
  }

  /*----------------------------------------------------------------------*\
  |*				Methods				*|
  \*----------------------------------------------------------------------*/

  // Attribute getters/setters
  public String getTnsName()
  {
    return tnsName;
  }

  public void setTnsName(String tnsName)
  {
    this.tnsName = tnsName;
  }

}
