/*
 * Holds the settings of one ArcSDE server and creates a new, not yet opened SDE2Connection from
 * them on every createConnection call. It also keeps the version name and the MapServer processing
 * options, which getMapserverProcessingOptionXMLString turns into XML.
 */
package com.vellatra.cbinfo.datasource.impl.arcsde2;

import com.vellatra.cbinfo.datasource.configuration.StandardEndpointContext;
import com.vellatra.cbinfo.datasource.interfaces.Connection;
import com.vellatra.cbinfo.datasource.interfaces.Endpoint;
import com.vellatra.cbinfo.datasource.util.MapserverUtil;

import java.util.Vector;

public class SDE2Endpoint extends StandardEndpointContext implements Endpoint {
    public static final String DEFAULT_VERSION = "SDE.DEFAULT";
    private String mapserverPlugin = null;
    private String server = null;
    private int port = -1;
    private String db = null;
    private String username = null;
    private String password = null;
    /**
     * Stays SDE.DEFAULT when the constructor gets a null version, although setVersion can still
     * set null.
     */
    private String version = DEFAULT_VERSION;

    private Vector mapserverProcessingOptions = null;

    public SDE2Endpoint(String mapserverPlugin,String server,String port,String db,String dbUser, String dbPwd,String version) throws Exception {
        this.mapserverPlugin = mapserverPlugin;
        this.server = server;
        this.db = db;
        // The port string must be a decimal integer, so "5151" gives 5151. Null or non-numeric
        // text throws NumberFormatException.
        this.port = (new Integer(port)).intValue();
        this.username = dbUser;
        this.password = dbPwd;
        if(version != null){
            this.version = version.trim();
        }
    }

    public String getServer() {
        return server;
    }

    public int getPort() {
        return port;
    }

    public Connection createConnection() throws Exception {
        return new SDE2Connection(this,mapserverPlugin,server,port,db,username,password);
    }

    public void  remove() throws Exception{
        // Only the server, database and credentials are cleared here. Connections already created
        // keep the values they were given.
        this.server = null;
        this.db = null;
        this.username = null;
        this.password = null;
    }

    public String getDb() {
        return db;
    }

    public String getPassword() {
        return password;
    }

    public String getUsername() {
        return username;
    }

    public String getVersion() {
        return version;
    }    
    
    public void setVersion(String version) {
        this.version = version;
    }    

	public Vector getMapserverProcessingOptions() {
		return mapserverProcessingOptions;
	}

	public void setMapserverProcessingOptions(Vector mapserverProcessingOptions) {
		this.mapserverProcessingOptions = mapserverProcessingOptions;
	}
	public String getMapserverProcessingOptionXMLString(){
		String xml = MapserverUtil.getMapserverProcessingOptionXMLString(mapserverProcessingOptions);
		return xml;
	}
}
