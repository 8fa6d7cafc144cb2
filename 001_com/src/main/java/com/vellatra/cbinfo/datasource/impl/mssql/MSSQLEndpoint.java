/*
 * A database endpoint whose type is fixed to "sqlserver" and which also stores an ODBC data source
 * name; the factory sets that name from configuration, and the VRT-based extract reads it.
 */
package com.vellatra.cbinfo.datasource.impl.mssql;

import com.vellatra.cbinfo.datasource.impl.database.DBEndpoint;

public class MSSQLEndpoint extends DBEndpoint {
  public static final String DBTYPE = "sqlserver";
  private String odbcDsn = null;

  public MSSQLEndpoint() throws Exception {
    super();
    setDbType(DBTYPE);
  }

  @Override
  public String getOdbcDsn() {
    return odbcDsn;
  }

  @Override
  public void setOdbcDsn(String odbcDsn) {
    this.odbcDsn = odbcDsn;
  }

}
