/*
 * SQL Server database endpoint that fixes its type to sqlserver. It maps column type codes to SQL
 * Server types and builds the source string passed to ogr2ogr.
 */
package com.vellatra.cbinfo.datasource.impl.mssql;

import com.vellatra.cbinfo.datasource.impl.database.DBEndpoint;
import com.vellatra.cbinfo.datasource.impl.database.DbEndpointType;
import com.vellatra.jdaf.global.StringUtil;
import com.tormeria.lib.util.StringUtils;

public class MSSQLEndpoint extends DBEndpoint{

	public static final String DBTYPE = "sqlserver";

    private String odbcDsn = null;
    
	public MSSQLEndpoint() throws Exception {
		super();
		setDbType(DBTYPE);
	}
	
    public String getOdbcDsn() {
		return odbcDsn;
	}

	public void setOdbcDsn(String odbcDsn) {
		this.odbcDsn = odbcDsn;
	}

	/**
	 * Each listed code gives a fixed type that ignores length; code 1 always gives nvarchar(5).
	 * Any other code gives nvarchar of the given length, and a length of 0 or less becomes 4000.
	 * For example, length 50 gives nvarchar(50) and length 0 gives nvarchar(4000).
	 */
	public String getNativeDatatype(int pcollectionColumnType, String subtype, int length) {
		switch(pcollectionColumnType){
			case 4: {
				return "BIGINT";
			}
			case 3: {
				return "INTEGER";
			}
			case 2: {
				return "float";
			}
			case 6: {
				return "DATETIME";
			}
			case 9: {
				return "geometry";
			}
			case 1: {
				return "nvarchar(5)";
			}
		}
		if(length <= 0){
			length = 4000;
		}
		return "nvarchar("+length+")";
	}	

	public String getOgrPkColumn() {
		return "ogr_fid";
	}
	public DbEndpointType getDbEndpointType() {
		return DbEndpointType.MSSQL;
	}
	
	public String getOgr2ogrEndpointType(){
		return "MSSQLSpatial";
	}
	
	public String getOgr2ogrConnectString(){
		String connect = getConnect();
		String user = getUser();
		String pwd = getPassword();
		// Colons become commas and databaseName becomes database, so dbhost:1433;databaseName=gis
		// yields MSSQL:server=dbhost,1433;database=gis plus uid and pwd. If integratedsecurity
		// appears anywhere in the string, Integrated Security=true is used in place of the
		// credentials.
		connect = StringUtils.replace(connect, ':', ',');
		connect = StringUtil.replaceAllIgnoreCase(connect, "databaseName", "database");
		String srcStr = null;
		if(StringUtils.indexOfIgnoreCase(connect, "integratedsecurity") >= 0){
			srcStr = "MSSQL:server="+connect+";Integrated Security=true";
		}else{
			srcStr = "MSSQL:server="+connect+";uid="+user+";pwd="+pwd;
		}
		return srcStr;
	}	
}
