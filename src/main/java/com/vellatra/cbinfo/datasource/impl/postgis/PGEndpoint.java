/*
 * A PostgreSQL database endpoint: the constructor tags it with the "postgres" db type,
 * getNativeDatatype turns numeric column type codes plus an optional subtype and length into
 * PostgreSQL/PostGIS column type names, and getOgr2ogrConnectString rebuilds the stored JDBC
 * connect URL, user and password into the "PG:" source string that ogr2ogr takes.
 */
package com.vellatra.cbinfo.datasource.impl.postgis;

import com.vellatra.cbinfo.datasource.impl.database.DBEndpoint;
import com.vellatra.cbinfo.datasource.impl.database.DbEndpointType;
import com.vellatra.jdaf.global.StringUtil;

public class PGEndpoint extends DBEndpoint {

	public static final String DBTYPE = "postgres";
	
	public PGEndpoint() throws Exception{
		super();
		this.setDbType(DBTYPE);
	}

	/**
	 * Codes 1, 2, 3, 4 and 6 map to fixed names, and code 9 returns at once. For code 9, a
	 * recognised subtype in any letter case gives its lowercase name (e.g. "MultiPolygon" gives
	 * "multipolygon"), while a null or other subtype gives "geometry". Any other code gives
	 * "varchar(length)" for a positive length (e.g. 40 gives "varchar(40)"), and plain "varchar"
	 * otherwise.
	 */
	public String getNativeDatatype(int pcollectionColumnType, String subtype, int length){
		
		String result = null;
		switch(pcollectionColumnType){
		
		case 1: //boolean
			result = "boolean";break;
		case 2:
			result = "double precision";
			break;
		case 3:
			result = "bigint";
			break;
		case 4:
			result = "bigint";
			break;
		case 6:
			result = "timestamp";
			break;
		case 9: //binary type
			if(subtype != null){
				if(subtype.equalsIgnoreCase("multipolygon"))
					return "multipolygon";
				else if(subtype.equalsIgnoreCase("multilinestring"))
					return "multilinestring";
				else if(subtype.equalsIgnoreCase("multipoint"))
					return "multipoint";
				else if(subtype.equalsIgnoreCase("polygon"))
					return "polygon";
				else if(subtype.equalsIgnoreCase("linestring"))
					return "linestring";
				else if(subtype.equalsIgnoreCase("point"))
					return "point";
			}
			return "geometry";
		default:
			if(length > 0)
				result = "varchar("+length+")";
			else
				result = "varchar";
			break;
		}
		
		
		return result;
	}
	
	public DbEndpointType getDbEndpointType() {
		return DbEndpointType.POSTGRES;
	}

	public String getOgr2ogrEndpointType() {
		return "PostgreSQL";
	}
	// generates db connection string for ogr2ogr, e.g.
	// PG:host=localhost port=5432 dbname=mydb user=myuser password=mypassword
	public String getOgr2ogrConnectString(){
		
		String user = this.getUser();
		String pwd = this.getPassword();
		String connectionURL = this.getConnect();
		connectionURL = StringUtil.replaceAllIgnoreCase(connectionURL, "jdbc:", "");
		connectionURL = StringUtil.replaceAllIgnoreCase(connectionURL, "postgresql://", "");
		
		String[] params = connectionURL.split("/");
        String dbname = params[1];
        params = params[0].split(":");
        String host = params[0];
        String port = params.length > 1 ? params[1] : null;
        
		String srcStr = "PG:";
		srcStr += "host="+host+" ";
		if(port != null)
			srcStr += "port="+port+" ";
		srcStr += "dbname="+dbname+" ";
		srcStr += "user="+user+" ";
		srcStr += "password="+pwd;
		
		return srcStr;
	}
}
