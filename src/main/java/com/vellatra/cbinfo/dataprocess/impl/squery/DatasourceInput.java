/*
 * Supplies spatial feature iterators read from a named datasource, configured either from an XML
 * element or directly through the second constructor. getIterator looks the datasource up in the
 * given DatasourceManager, opens a new connection on every call and hands it to the returned
 * IteratorWrapper. remove marks the object as removed so later getIterator calls fail, and
 * finalize calls remove. getSrs prefers the datasource's own SRS over the one stored in Input.
 */
package com.vellatra.cbinfo.dataprocess.impl.squery;

import com.vellatra.cbinfo.datasource.datasourcemanager.Datasource;
import com.vellatra.cbinfo.datasource.datasourcemanager.DatasourceManager;
import com.vellatra.cbinfo.datasource.impl.memory.MEMSpatialIterator;
import com.vellatra.cbinfo.datasource.interfaces.Command;
import com.vellatra.cbinfo.datasource.interfaces.Connection;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.datasource.interfaces.SpatialIterator;
import com.vellatra.cbinfo.util.XMLTools2;
import com.vellatra.jdaf.global.StringUtil;
import com.vellatra.jdaf.pcollection.Row;

import org.w3c.dom.Node;

/** Reads features from a data source
 */
public class DatasourceInput extends Input {
	private String datasourceName=null;
	private String commandName=null;
	private Connection connection=null;
	private boolean datasourceMustExist=true;
	private boolean isRemoved = false;
	
	
	public DatasourceInput(Node xmlConfig) throws Exception {
		datasourceName = XMLTools2.getAttribute(xmlConfig, "name");
		commandName = XMLTools2.getAttribute(xmlConfig, "command");
		// Only a value that StringUtil.isFalse accepts turns the requirement off; with it off, a
		// failed lookup returns an in-memory iterator instead of an error.
		datasourceMustExist = !StringUtil.isFalse(XMLTools2.getAttribute(xmlConfig, "mustexist"));
		if(commandName==null || commandName.trim().equals(""))
			commandName="read-spatial";
	}
	
/**
 * Leaves datasourceMustExist at true and sets no condition, so conditionTrue in Input answers true
 * for every row.
 */
public DatasourceInput(String name, String displayName, String datasourceName) {
	this.setName(name);
	this.setDisplayName(displayName);
	this.datasourceName = datasourceName;
	this.commandName = "read-spatial";
	this.setDescription("");
}

	
	
	
	/* (non-Javadoc)
	 * @see java.lang.Object#finalize()
	 */
	protected void finalize() throws Throwable {
		try {
			remove();
		} finally {
			super.finalize();
		}
	}
	
	
	public Iterator getIterator(Row input, DatasourceManager dm) throws Exception {
		try {
			if(isRemoved) throw new Exception("Target element is removed");
			
			/* Get command, context and connection */
			Datasource ds = null;
			try{
				ds = dm.getDatasource(datasourceName);
			}
			catch(Exception e) {
				// Only the lookup itself is guarded; failures in getCommand or createConnection go
				// straight to the outer handler.
				if(!datasourceMustExist) {
					return new MEMSpatialIterator(null, "shape_wkt", true);
				}
				else {
					throw e;
				}
			}
			Command command = ds.getCommand(commandName);
			Object context = ds.getContext();
			Connection con = ds.getEndpoint().createConnection();
			/* Create iterator using connection */
		 
			try {
				Iterator iter = con.createIterator(command, context, input);
				return new IteratorWrapper(con, (SpatialIterator)iter);
			}
			catch(Exception e) {
				// The wrapper owns the connection only once it exists, so on failure the
				// connection is closed here before rethrowing.
				try {con.close();} catch(Exception ignore) {}
				throw e;
			}
		}
		catch(Exception e) {
			// Every failure, including the removed check, is rewrapped with the datasource and
			// command names, and the cause's stack trace is copied onto the new exception.
			Exception newE = new Exception("Error reading datasource '"+datasourceName+"' using command '"+commandName+'\''+". "+e.getMessage(), e);
			newE.setStackTrace(e.getStackTrace());
			throw newE;
		}
	}



	
	

	/**
	 * With a null manager, or a datasource without an SRS, falls back to the srs value held by
	 * Input.
	 */
	public String getSrs(DatasourceManager dm) throws Exception {
		if(dm!=null) {
			Datasource ds = dm.getDatasource(datasourceName);
			if(ds!=null) {
				String srs = ds.getSrs();
				if(srs!=null)
					return srs;
			}
		}
		return super.getSrs(dm);
	}


	public void remove() throws Exception {
		isRemoved = true;
		if(connection!=null) {
			connection.close();
			connection = null;
		}
		datasourceName = null;
		commandName = null;
	}



}
