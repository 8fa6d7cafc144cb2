/*
 * Adds a geodatabase version to the DBContext settings. The version comes from the context XML's
 * "version" node or, when that node is absent or empty, from the endpoint. The version string is
 * split at its first dot into owner and name.
 */
package com.vellatra.cbinfo.datasource.impl.arcsde;

import com.vellatra.cbinfo.datasource.impl.database.DBContext;
import com.vellatra.cbinfo.util.XMLTools2;
import com.esri.sde.sdk.client.SeConnection;

import org.w3c.dom.Node;

public class SDEContext extends DBContext {
	
	private String version = null;
	
	public SDEContext(Node xmlConfig, SDEEndpoint endpoint) throws Exception {
		super(xmlConfig, endpoint);
		String s = XMLTools2.getNodeValue(xmlConfig, "version");
		if (s != null && !s.equals("")) {
			this.version = s;
		} else {
			this.version = endpoint.getVersion();
		}
	}
	
	public String getVersion() {
		return version;
	}
	
	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * For "SDE.DEFAULT" the owner is "SDE"; without a dot, as in "DEFAULT", the owner is the
	 * connection's user, so a connection is required.
	 */
	public String getVersionOwner(SeConnection seConn) throws Exception {
		if (version != null) {
			String versionOwner = null;
			if (version.indexOf(".") < 0) {
				if (seConn == null) {
					throw new Exception("Can't get the version owner from the SDE connection (no connection)");
				}
				versionOwner = seConn.getUser();
			} else {
				versionOwner = version.substring(0, version.indexOf("."));
			}
			return versionOwner;
		} else {
			throw new Exception("Can't get the version owner (no version information)");
		}
	}
	
	public String getVersionName() throws Exception {
		String versionName = null;
		if (version != null) {
			if (version.indexOf(".") < 0) {
				versionName = version;
			} else {
				// Takes everything after the first dot, so "a.b.c" gives "b.c"; with no version it
				// returns null instead of throwing.
				versionName = version.substring(version.indexOf(".")+1);
			}
		}	
		return versionName;
	}
}
