/*
 * Lists the database kinds an endpoint can be: Postgres, Oracle, SQL Server, ArcSDE.
 */
package com.vellatra.cbinfo.datasource.impl.database;

public enum DbEndpointType {
	POSTGRES,
	ORACLE,
	MSSQL,
	ARCSDE	

	
	
}
