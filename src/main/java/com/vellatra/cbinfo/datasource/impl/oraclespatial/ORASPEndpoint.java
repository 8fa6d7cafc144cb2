package com.vellatra.cbinfo.datasource.impl.oraclespatial;

import com.vellatra.cbinfo.datasource.impl.database.DBEndpoint;
import com.vellatra.cbinfo.datasource.impl.database.DbEndpointType;

/**
 * Implements Endpoint <br></br>
 * Specific for Oracle endpoints
 */
public class ORASPEndpoint extends DBEndpoint  {
	public static final String DBTYPE = "oracle";
	private String tnsName = null;
	
	public ORASPEndpoint() throws Exception {
		super();
		setDbType(DBTYPE);
	}
	
	public String getTnsName() {
		return tnsName;
	}

	public void setTnsName(String tnsName) {
		this.tnsName = tnsName;
	}

	@Override
	public String getNativeDatatype(int pcollectionColumnType, String subtype, int length) {
		// Codes not listed here, including 5, 7 and 8, fall through to a VARCHAR2 of the given
		// length.
		switch (pcollectionColumnType) {
		case 1:
			return "varchar2(5)";
		case 2:
			return "NUMBER";
		case 3:
			return "NUMBER(9)";
		case 4:
			return "NUMBER(18)";
		case 6:
			return "TIMESTAMP";
		case 9:
			return "MDSYS.SDO_GEOMETRY";
		default:
	    	// A non-positive length falls back to 4000, so length 0 gives "VARCHAR2(4000)".
	    	if (length <= 0){
    			length = 4000;
    		}
			return "VARCHAR2(" + length + ")";
		}
	}

	@Override
	public String getOgrPkColumn() {
		return "ogr_fid";
	}

	@Override
	public DbEndpointType getDbEndpointType() {
		return DbEndpointType.ORACLE;
	}

	@Override
	public String getOgr2ogrEndpointType(){
		return "OCI";
	}
	
	/*
	 * Connect string for the ogr2ogr OCI driver: OCI:user/password@tns
	 */
	@Override
	public String getOgr2ogrConnectString(){
		String user = getUser();
		String pwd = getPassword();
		String tns = getTnsName();
		// A null user or password is concatenated as the text "null", and a null tns leaves out
		// "@tns"; e.g. user u, password p, tns db gives "OCI:u/p@db".
		String srcStr = "OCI:" + user + "/" + pwd + (tns != null ? "@" + tns : "");
		return srcStr;
		
	}
	

	
}
