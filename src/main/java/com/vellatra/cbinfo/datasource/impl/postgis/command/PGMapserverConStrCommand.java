/*
 * Produces the Mapserver layer settings for a PostGIS table as an XML fragment. It holds the
 * connection type, an escaped connection string made from the endpoint's connect value, user and
 * password, and an optional plugin element. It also holds a data statement with the geometry
 * column, table, where clause and USING options, an optional filter, and the processing options of
 * endpoint and context. Any failure is rethrown as a plain Exception naming the endpoint.
 */
package com.vellatra.cbinfo.datasource.impl.postgis.command;

import com.vellatra.cbinfo.datasource.impl.database.DBContext;
import com.vellatra.cbinfo.datasource.impl.database.command.DBCommand;
import com.vellatra.cbinfo.datasource.impl.postgis.PGEndpoint;
import com.vellatra.cbinfo.exception.CbinfoInvalidConnectionStringException;
import com.vellatra.cbinfo.global.CBInfoParam;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.servlet.adminservlet.XmlUtils;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.rowstorage.server.PConnection;
import com.tormeria.lib.util.StringUtils;

public class PGMapserverConStrCommand extends DBCommand {

    public PGMapserverConStrCommand()
    throws Exception {
        super("mapfile-datasource");
    }

    public void remove() {
    }

    public String getDescription() {
        return "";
    }

    public Object execute(PConnection pcon, DBContext dbContext, PCollection input)
    throws Exception, CbinfoInvalidConnectionStringException {
    	PGEndpoint endPoint = null;
    	try{

	        // When this flag is on, the table, geometry column and primary-key column all go
	        // through sqlLowercase; the where clause and the filter do not.
	        boolean lowercase = CBInfoParam.getBooleanValue("cbinfo.mapserver.classification.lowercase");

	        endPoint = (PGEndpoint) dbContext.getEndpoint();
	        String connect = endPoint.getConnect();
	        String user = endPoint.getUser();
	        String pass = endPoint.getPassword();

	        // splitConnect returns host, port and dbname in that order; the port may be an empty
	        // string, which then leaves an empty slot in the connection text.
	        String[] parts = splitConnect(connect);
	        String host = parts[0];
	        String port = parts[1];
	        String dbname = parts[2];

	        host = "host=" + host;
	        if (!port.isEmpty())
	        	port = "port=" + port;
	        dbname = "dbname=" + dbname;
	        user = "user=" + user;
	        pass = "password=" + pass;

	        String geoColumn = null;
	        String table = dbContext.getTableSchema() != null ? dbContext.getTableSchema() + "." + dbContext.getTableName() : dbContext.getTableName();
	        if(lowercase)
	           table = StringUtils.sqlLowercase(table);
	        // A non-blank table geometry column wins, trimmed; otherwise the datasource's geometry
	        // column is used.
	        if (dbContext.getTableGeoColumn() != null && !dbContext.getTableGeoColumn().trim().equals("")){
	            geoColumn = dbContext.getTableGeoColumn().trim();
	        }
	        else{
	            geoColumn = dbContext.getGeometryColumn().trim();
	        }
	        if (geoColumn != null && lowercase)
	            geoColumn = StringUtils.sqlLowercase(geoColumn);

	
	        String conTag = "<connection>" + XmlUtils.xmlescape(user + " " + pass + " " + host + " " + port + " " + dbname) + "</connection>";
	        String dataTag = geoColumn + " from " + table.trim();
	        if (dbContext.getWhere() != null && !dbContext.getWhere().trim().equals(""))
	            dataTag = dataTag + " where " + dbContext.getWhere().trim();
	
	
	        String pkColumn = dbContext.getTablePkColumn();
	        String options1 = "";
	        if (pkColumn != null && !pkColumn.equals("")){
	            if(lowercase)
	            	pkColumn = StringUtils.sqlLowercase(pkColumn);
	            options1 = " USING UNIQUE " + pkColumn;
	        }
	        int srid = endPoint.getSrid(); 
	        String options2 = "";
	        if(srid >= 0){
	           options2 = " USING srid="+srid;
	        }
	        // For example, geometry column "geom", table "public.roads", primary key "gid" and
	        // srid 2056 give "geom from public.roads USING UNIQUE gid USING srid=2056". A set
	        // where clause is inserted before the USING options, and a negative srid drops the
	        // srid option.
	        dataTag = dataTag + options1 + options2;
	        dataTag = "<data>" + XmlUtils.xmlescape(dataTag) + "</data>";
	
	        String filterTag = "";
	        if (dbContext.getTableFilter() != null && !dbContext.getTableFilter().trim().equals("")){
	            String filter = dbContext.getTableFilter().trim();
	            // Square brackets become percent signs, so "[kind] = 'road'" turns into "%kind% =
	            // 'road'".
	            filter = StringUtils.replace(filter, "[" , "%");
	            filter = StringUtils.replace(filter, "]" , "%");
	            filterTag = filterTag + "<filter>" + XmlUtils.xmlescape(filter) + "</filter>";
	        }
	
	        String opt = endPoint.getMapserverProcessingOptionXMLString() + dbContext.getMapserverProcessingOptionXMLString();
	
	        String plugin = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.mapserver.postgis.plugin");
	
	        String conTypeTag= null, pluginTag = "";
	        // A non-blank plugin setting switches the connection type from postgis to plugin and
	        // adds a plugin element with its own line break. The filter line is still emitted,
	        // empty, when no filter is set.
	        if (plugin != null && !plugin.trim().equals("")){
	           conTypeTag = "<connectiontype>plugin</connectiontype>";
	           pluginTag = XmlUtils.wrapElement("plugin", plugin) + "\n";
	        }else{
	           conTypeTag = "<connectiontype>postgis</connectiontype>";
	        }
	
	        String result = conTypeTag + "\n" + conTag + "\n" + pluginTag + dataTag + "\n" + filterTag + "\n" + opt + "\n";
	        
        	return result;
    	}catch(Exception e){
    		// Every exception, an invalid connection string included, is rewrapped with the
    		// endpoint's name and keeps the original stack trace. The name is null when the
    		// failure came before endPoint was assigned.
    		Exception e2 = new Exception("Error getting mapserver connection parameters for PostGIS endpoint '" + (endPoint != null ? endPoint.getName() : null) + "'. " + e);
    		e2.setStackTrace(e.getStackTrace());
    		throw e2;
    	}
    }

	/**
	 * Takes dbname after the last '/' and the port after the last ':' before it. For example,
	 * "dbhost:5432/gisdb" gives {"dbhost", "5432", "gisdb"} and "dbhost/gisdb" gives {"dbhost",
	 * "", "gisdb"}. A missing '/' or a port that is not all digits throws
	 * CbinfoInvalidConnectionStringException.
	 */
	private static String[] splitConnect(String connect)
	throws CbinfoInvalidConnectionStringException {
		int schemaSep = connect.lastIndexOf('/');
		if (schemaSep < 0)
			throw new CbinfoInvalidConnectionStringException("Connection string '" + connect + "' is missing a '/'");
		String host = connect.substring(0, schemaSep);
		String dbname = connect.substring(schemaSep + 1);

		String port;
		int portSep = host.lastIndexOf(':');
		if (portSep >= 0) {
			port = host.substring(portSep + 1);
			host = host.substring(0, portSep);			
			if (!StringUtils.isAllDigits(port))
				throw new CbinfoInvalidConnectionStringException("Connection string '" + connect + "' contains an invalid port number");
		} else {
			port = "";
		}
		
        return new String[] {host, port, dbname};
	}

}
